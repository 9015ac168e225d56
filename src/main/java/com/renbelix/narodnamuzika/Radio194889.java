/*
 * Runs one radio-station screen: it lists the station's tracks in a RecyclerView, sends play,
 * pause, stop, previous and next requests to AudioService as action intents, and mirrors the
 * service's state into the buttons, time text and title through local broadcasts. The playlist is
 * built straight from string-array resources or, when those resources mark it expandable, loaded
 * from or expanded into a JSON file by the playlist manager service, whose broadcasts hand the
 * result back through a static current-playlist slot. onStart binds the audio and cache services
 * and registers three receivers, and onStop undoes all of it, so service calls check for a null
 * audioService. A per-track context menu sets a track as a system sound after permission steps,
 * shares it, or opens a track-info dialog filled by a background task. Shuffle and repeat modes
 * are saved in shared preferences and pushed into both the activity's playlist and the service's.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all list and button events come back through
 * onItemClick, onCreateItemContextMenu and onClick.
 */
public class Radio194889 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Permission request code for the ringtone case. Its value 1 is also the ringtone sound kind
     * in handleRingtoneRequest and the ringtone group id in the context menu, so one number
     * identifies the same request across the menu, the permission callback and the sound-kind
     * switch.
     */
    static final int AUDIO_FILE_SAVE_PERMISSION_CODE = 1;

    private static boolean enabled = true;
    /**
     * Shared by every instance and queried by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. The share actions use it
     * to put the station name into the text when no track text can be built.
     */
    int stationIndex = -1;

    /**
     * -1 means no request is waiting. pendingTrackIndex holds the list position of the chosen
     * track.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are set together and cleared together to -1 whenever a request finishes,
     * is refused or is cancelled. onActivityResult resumes a request only when both hold real
     * values.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in setupService. onServiceDisconnected only clears serviceBound, so
     * this reference can outlive the binding. onDestroy is where it is set to null.
     */
    private AudioService audioService;
    /**
     * Set in setupAudioCacheService. While it is null, the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cachedBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls and onToolbarSwatchReady calls
     * again. It tints the play, pause and stop icons and colours the title and time text.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bindService call is made, before the connection arrives, so onStart and
     * playTrack do not bind a second time while the first binding is still pending. onStop clears
     * it together with serviceBound after unbinding.
     */
    private boolean bindingStarted = false;

    /**
     * Feature switches. Each one controls both whether its context-menu entry is added and whether
     * onContextItemSelected acts on that entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility the blink runnable applies on its next tick. It flips after each tick, so the
     * time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here, such as the dialog
     * updates after a track-info fetch, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Binding callbacks for AudioService. The connect path does all its work in setupService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            setupService(name, binder);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The next playTrack then rebinds, because it checks
            // serviceBound rather than audioService.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            setupAudioCacheService(name, binder);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A lost cache service clears the bound flag so the next onStart binds again.
            cachedBinding = null;
        }
    };
    /**
     * Makes the elapsed-time text blink while playback is paused. Receivers and setupService start
     * it on the Paused state. Each other state and onStop stop it and force the text back to
     * visible, so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing and stops rescheduling itself as soon as
     * isPlaying is false. A position of -1 means the service has none to report, so the text falls
     * back to 0:00. With a seek bar the chain is posted on the bar, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // Example: a position of 65000 goes into the bar and is formatted by
                    // TimeFormatter for the text. A -1 is still written to the bar as-is.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;

    private Playlist playlist;
    private int rotation = -1;
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    private View trackInfoView;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingItem;
    TrackInfoTask currentTask;

    volatile String lastBadHtml;
    private boolean progressStartPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private String statusText;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored, so no play request is
        // sent for a row that is no longer bound.
        if (position < 0) {
            return;
        }

        // playTrack updates the playlist's current index, hands the playlist to the service and
        // starts playback of that index.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row position and the group id carries the action: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. Nothing is
     * added for an invalid position. A null item still gets the sound and share entries, under a
     * generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only on devices whose TelephonyManager reports a phone
            // type. setMediaAsSound checks the same thing again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();
                // The current track is carried over only when the service's playlist is not this
                // activity's playlist as judged by isIdentical. Otherwise the new playlist keeps the
                // index it was built with.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own current index. If that index is unset, or the
                    // item at it is not the item the service is actually on, the current item is
                    // looked up in the new playlist, first as an item and then by URI. Example:
                    // the service's index is -1 while it holds item X, and X sits at position 5 of
                    // the new list, so 5 is applied.
                    int index = currentPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1, or beyond the new list, is not applied, and the
                    // new playlist keeps the index it was built with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist so the rows show the
                // same playing, paused or stopped marker as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // This runs whether or not the service had a playlist before, so a loaded playlist
            // always replaces the service's one here unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // Reports false when the cache service is not bound or the name is null or empty.
        // Otherwise it checks the path the cache service builds for that name. CacheSyncTask calls
        // it from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the station's resource arrays. The
     * expander published here gets no resources, unlike the non-expandable path in onCreate. The
     * array ids travel as extras instead, and SAVE_AFTER_EXPANDING asks for the JSON file to be
     * written. The result comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194889_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194889/radio_playlist_586937_236164_194889";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the saved preference, and repeat starts OFF, matching how the
        // PLAYLIST_EXPANDED handler sets the modes afterwards.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194889_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194889_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194889_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194889_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194889_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194889_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh spinner, or marks it pending until the options menu exists. The
        // EXPANDED or ERROR broadcast stops it.
        updateRefreshMenuItem();
    }

    /**
     * Attaches the current playlist to the list. The adapter is created once and later only gets
     * its playlist replaced, so row state and listeners survive reloads. The list then scrolls to
     * the position savePlaybackState stored under "listIndex", with 0 when nothing is stored.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194889));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int layoutIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(layoutIndex);
            }
        }
        // Auto-play needs both the playlist and the service. Whichever of setupAdapter and
        // setupService runs second performs it. Here it plays only when the service is stopped or
        // is paused on another playlist, so a track the service is already playing or pausing on
        // this station is not restarted.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();

                    // Example: with AutoPlayTrack 2 and the service paused on a different station,
                    // track 2 starts. If the service is paused on this same playlist, nothing is
                    // played. In both cases the request is used up by the reset below.
                    if (stopped || (paused && samePlaylist == false)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();

                    if (stopped || (paused && samePlaylist == false)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play request there is nothing to clear, so the method ends
                    // here.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The new mode is written into the activity's playlist and into the service's playlist, which
     * may be a different object, so the next track choice in either place uses it. The mode is
     * saved under PLAYLIST_MODE with commit, which writes synchronously. A null or empty toast
     * text, as the menu items pass, keeps the change silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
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
        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A saved string must be the name of a ShuffleMode constant, because Enum.valueOf
     * throws IllegalArgumentException for any other text.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getSettingsPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity's playlist gets its
     * field set directly. The saved REPEAT_MODE value is read back whenever a PLAYLIST_LOADED
     * broadcast arrives. The mode must not be null, since name() is called on it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A fixed-name preferences file holds the shuffle and repeat modes. The list position and last
     * playback state go to the activity-private getPreferences file instead.
     */
    private SharedPreferences getSettingsPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One Toast is created lazily and reused, so quick repeated toggles replace its text instead
     * of queueing one toast per tap.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;

                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager for the saved JSON playlist together with a maximum age in
     * milliseconds. Callers pass 86,400,000, which is 24 hours, or 0. PlaylistManagerReceiver
     * handles the reply, and a PLAYLIST_NOT_LOADED reply falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.LOAD", null, Radio194889.this, Radio194889_PlaylistManager.class);

        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194889_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist to write is published in the
     * manager's static slot first, and that must happen before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.SAVE", null, Radio194889.this, Radio194889_PlaylistManager.class);

        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194889_playlist.json");
        Radio194889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds share text for one item. Example: title "Song" with album "A", no artist and year
     * "1999" gives "Song (A, 1999)". With no metadata the title stands alone. A shareable URI is
     * appended after a space. An item without a title falls back to its URI, or to empty text. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasAlbum || hasArtist || hasYear;

                if (hasMetadata) {
                    text = trackTitle + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if (!(text != null && text.length() > 0)) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called when a track-info task reports back. The task and pending item are cleared first, so
     * a later cancel of the progress dialog does not cancel a finished task, and instance state
     * does not restart the fetch. The UI work is posted to the handler because it dismisses dialog
     * 3 and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";

                    // An info equal by reference to StreamInfo.empty() counts as no data, leaving
                    // only the item title.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Example: item title "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune". An empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Any non-zero status counts as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared each time, so onPrepareDialog hides those
                    // sections. Only the title, the stream figures and the description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reports true for a non-null string that differs from lastBadHtml. Live-stream fetches are
     * skipped for a URI equal to it, and the dialog then shows with empty info.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument.
     * Back or outside touches go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickHandler).setNegativeButton(R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * This is the entry point for setting a track as a system sound. requestCode names the sound
     * kind: 1 ringtone, 2 notification, 3 alarm, matching the context menu groups. trackIndex
     * is the track's list position and reaches setMediaAsSound under the same name.
     */
    private void handleRingtoneRequest(final int requestCode, final int trackIndex)
    {
        // Stored before any prompt because the permission and settings results arrive later in
        // separate callbacks, which read these fields to know which track and sound kind to
        // finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says an explanation is due. OK
            // then requests the permission with the stored code, and Cancel or back drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio194889.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio194889.this.pendingRequestCode = -1;
                            Radio194889.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Radio194889.this.pendingRequestCode = -1;
                        Radio194889.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickHandler, cancelHandler);
            } else {
                // The sound kind doubles as the permission request code, so
                // onRequestPermissionsResult can map the answer back to ringtone, notification or
                // alarm.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Storage permission is already held, so the sound is set straight away and the
            // pending request is cleared. Codes other than 1, 2 and 3 are ignored.
            switch (requestCode) {
            case 1:
                setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On Android 6.0 (API 23) and later, writing system settings needs the user's per-app grant,
     * which Settings.System.canWrite reports. Earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) return false;
        }
        return true;
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package.
     * The answer comes back to onActivityResult under request code 50, which re-enters
     * handleRingtoneRequest for the storage-permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                    startActivityForResult(settingsIntent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickHandler, cancelHandler);
    }

    /**
     * Reports true when no TelephonyManager is available, and false only when the device reports
     * PHONE_TYPE_NONE, as devices without a phone radio do.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case 50:  // android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
            // The system screen returns no useful result code, so the grant is checked again
            // directly. A refusal drops the pending request. A grant continues it only if both the
            // kind and the track were still stored.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        // Every result reaches the base class, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its label for error messages. Any other type throws, and
     * callers only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int id = -1;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, item
     * present, not a live stream, and for ringtones a phone-capable device. Each failure shows its
     * own long toast. Only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the sound type.
     */
    private void setMediaAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundString = getSoundTypeName(ringtoneType);
                        String errMsg = getString(R.string.unable_to_set_live_stream, soundString);

                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundString = getSoundTypeName(ringtoneType);
            String errMsg = getString(R.string.unable_to_set_no_external_storage, soundString);

            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194889_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            // Puts the radio control bar into the stub's place. NO_ID keeps the id from the
            // inflated layout, which the music_controls lookup in onToolbarSwatchReady and the
            // button lookups below rely on.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = viewStub.inflate();

            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons can be found only after the stub has been inflated above. The same lazy
        // lookups appear again in updatePlayPauseButtons, in case they were null here.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            // Used only for the station name in share text when no track text is available.
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;

        // Restores what onSaveInstanceState wrote under the same keys. trackInfoPending becomes
        // true when the info dialog was open or a fetch was in flight, which is the case when the
        // pending item was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, so a rotation does not blank the title before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();

        // Auto-play is read only on a fresh start. After a rotation the saved state exists, so the
        // same track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already busy, the playlist source is chosen here. Expandable
        // resources mean the saved JSON is loaded asynchronously. Otherwise the playlist is built
        // right away from the arrays and bound to the list.
        if (Radio194889_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194889_track_types, R.array.Radio194889_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. While track info is on screen or
                // being fetched, 0 is passed instead.
                final long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? (1000 * 60 * 60 * 24) : 0;

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio194889/radio_playlist_586937_236164_194889";
                expander = expander.withResources(this, R.array.Radio194889_track_files, R.array.Radio194889_track_titles, R.array.Radio194889_track_descriptions, R.array.Radio194889_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // The manager is still working from an earlier request, so no new one is sent and its
            // broadcast will deliver the playlist. After a rotation the expandable flag comes from
            // the saved state, and on a fresh start it is computed again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194889_track_types, R.array.Radio194889_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio194889_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colour from the toolbar theme until a swatch
        // colour arrives.
        applyToolbarColors(-1);
    }

    /**
     * Saves the first fully visible row, with 0 when none is fully visible, for setupAdapter to
     * scroll back to. The playlist's playback state and current index are saved as well. Nothing
     * is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION) {  // -1
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Legacy managed dialogs: id 2 is the track-info dialog and id 3 is the indeterminate progress
     * dialog shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Clearing the flag on OK or cancel keeps a later rotation
                                    // from bringing the dialog back.
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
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
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // dialog, so the next showDialog(3) creates and prepares it again. If no
                        // task is running, nothing is cleared.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the managed dialogs each time they are shown. For id 2, each optional section shows
     * its heading, divider and text only when its text is non-empty and hides all three otherwise.
     * For id 3, preparing the progress dialog is what starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    // An empty or null title shows the track_has_no_title text instead.
                    if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown,
                            // because the description is the part that can be long enough to
                            // scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out.
                                // Scrolling before layout has nothing to move. The offset field is
                                // read when the runnable runs.
                                scrollView.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried through StreamInfoTask unless their URI equals
                    // lastBadHtml. In that case the dialog opens at once with empty info, showing
                    // just the title and description.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);

                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(StreamInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    // Bundled tracks are read through an asset file descriptor, and other tracks
                    // by URI through RemoteInfoTask. The listener routes each result to
                    // showTrackInfo.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        currentTask = task;
                        try {
                            String path = item.uri;
                            String assetDir = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens the URI as given.
                            if (assetDir != null && "".equals(assetDir) == false) {
                                path = assetDir + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            task.execute(assetFileDescriptor);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the screen. Broadcasts are ignored unless the service's
     * playlist is this station's, so another station's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");

                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws on a missing or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                // Stopped resets the bar and time to zero, shows Play, stops the blink, and clears
                // the title unless it already says no_track.
                case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                // Preparing shows the service's now-playing text right away and switches to the
                // Pause button before playback has actually begun.
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                // After any state change the list is redrawn so each row's playing or paused
                // marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Sent for seeks. The position uses the same units TimeFormatter.format expects,
                // and a missing extra counts as 0.
                int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, a non-empty text is
                // blanked unless the title currently reads no_track. Example: after Stop the title
                // is empty, so a late text broadcast keeps it empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Errors replace the title. A broadcast without a message leaves it unchanged.
                String errMsg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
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

            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. In each case the new playlist is read from the
     * manager's static slot rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Checked against the playlist held before the replacement below: the service
                    // takes the new playlist when it has none or is on this station.
                    boolean usePlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);

                    if (usePlaylist) {
                        isPlaying = true;
                    }
                }

                // Repeat takes the saved mode on every load (OFF when none is saved), and shuffle
                // follows getShuffleMode.
                SharedPreferences prefs = getSettingsPreferences();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio194889_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // Writes the loaded playlist back, so the saved file holds the modes just
                    // applied.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean usePlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);

                    if (usePlaylist) {
                        isPlaying = true;
                    }
                }

                // On expansion repeat is reset to OFF, while shuffle follows getShuffleMode.
                // expandPlaylist already passed SAVE_AFTER_EXPANDING, so no savePlaylist call
                // follows here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio194889_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the slot held no playlist, so a failed expansion
                // does not leave it running.
                stopRefreshSpinner();
            } else if ("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error matters here, because only expansion starts the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pause shows instead of Play only when playing is requested and the service is on this
     * station's playlist. Example: while another station plays, this screen still shows Play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved across rotations and checked against
     * no_track by the receivers. The view is looked up again after playTrack or onStop clears the
     * cached reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view lookup is lazy because onStop and the stub inflation can leave the field null.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setupAudioCacheService(ComponentName name, IBinder service)
    {
        ServiceBinder binder = (ServiceBinder)service;

        // After binding, the service is told to use the shared cache file and to merge this
        // station's own cache file into it.
        audioCacheService = (AudioCacheService)binder.serviceRef.get();
        cacheBound = true;
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDeleteCache("Radio194889_cache.dat");
    }

    /**
     * Runs when AudioService binds. If the service already holds a non-empty playlist for this
     * station, its object is adopted so the list and the service share one instance. If it holds
     * none or an empty one, it gets this playlist. A different station's playlist is left alone.
     * Auto-play here starts whatever the service state, unlike the state checks in setupAdapter.
     */
    private void setupService(ComponentName name, IBinder service)
    {
        ServiceBinder binder = (ServiceBinder)service;

        audioService = (AudioService)binder.serviceRef.get();
        serviceBound = true;
        // The playback UI is refreshed before the playlist check, so a service that is already
        // playing this station updates the title, time and buttons at once.
        refreshPlaybackUi();
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
        }
        if (playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index. The item comes
     * from the adapter, so nothing happens for a position the adapter has no item for, or before
     * the service is known. Clearing trackTitleView makes refreshPlaybackUi take the title from
     * the service again.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194889.this, audioService.getClass());

            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            // When the service is known but no longer bound, the play intent is also used to bind
            // again, and setupService refreshes the UI once the connection comes back.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            // Play resumes at the playlist's current index, using 0 when there is no playlist, and
            // re-hands the playlist so the service plays this station.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194889.this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this station. Otherwise
                // they just move the local selection and redraw the rows, so the next Play starts
                // there.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int err = R.string.error_no_playlist;

                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int err = R.string.error_no_playlist;

                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Updates the title, time and buttons only when the service is on this station. The title is
     * taken from the service only when the view reference was cleared. Removing the callback
     * before posting keeps a single once-a-second update chain running.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reports whether the service holds this station's playlist, whatever its playback state.
     * Example: a service that was stopped while on this station still returns true.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        return playing;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        // The current-track item only shows the no_current_track toast.
        case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        case R.id.refresh:
            {
                // The scroll position is saved before the rebuild so setupAdapter can return to it
                // afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.share:
            {
                String nowPlayingText = "";

                // Share text priority: the service's now-playing text plus a shareable URI, then
                // the item chosen in the local playlist, then the station name. A title equal to
                // no_track is not used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(Radio194889.this, stationIndex));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
        // The shuffle items leave handled false, so after switching the mode the item also goes to
        // the base class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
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

        default:
            break;
        }

        if (handled == false) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 and any
        // unknown group go to the base class, and every handled group returns true.
        int id = item.getItemId();

        if (id != -1) {
            int position = id;
            int groupId = item.getGroupId();

            switch (groupId) {
            case 1:  // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Write-settings access is secured first. handleRingtoneRequest then
                        // covers the storage permission before setting the sound.
                        handleRingtoneRequest(AUDIO_FILE_SAVE_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_FILE_SAVE_PERMISSION_CODE, position);
                    }
                }
                break;

            case 2:  // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:  // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:  // share
                if (shareEnabled) {
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String nowPlayingText = buildNowPlayingText(currentItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(Radio194889.this, stationIndex));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            int errMsg = R.string.error_could_not_get_selected_item;

                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errMsg = R.string.error_no_playlist;

                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case 6:  // track info
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);

                    if (trackInfo != null) {
                        trackInfo.type.isLiveStream();
                        // onPrepareDialog(3) reads this item and starts the fetch, so it has to be
                        // set before showDialog.
                        pendingItem = trackInfo;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play: builds a PendingIntent that starts AudioService on this track of
            // this playlist, with a nested PendingIntent that reloads the playlist JSON. Each
            // PendingIntent gets a fresh code from IdGenerator, since equal intents with equal
            // request codes would give back the same PendingIntent. The cache service is called
            // directly when bound, otherwise through a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(position);

                    if (entry != null && entry.isDownloadable() && entry.type.isLiveStream() == false) {
                        final int requestCode = IdGenerator.next();
                        Playlist itemList = playlist;
                        String title = entry.title;

                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (itemList != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", itemList.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194889_PlaylistManager.getPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio194889_PlaylistManager.createLoadIntent(this, "Radio194889_playlist.json");

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(entry.uri, false, true, autoPlayIntent);
                            } else {
                                Intent srv = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                srv.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", entry.uri);
                                srv.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                srv.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(srv);
                            }
                        } else {
                            int errMsg = R.string.error_unable_to_start_audio_service;

                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                            // Without a PendingIntent the download is not queued and the error
                            // toast ends the handling.
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:  // Enqueue
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(position);

                    // Only downloadable, non-live entries are queued. The AUTOPLAY false extra
                    // keeps the intent route from playing the file when it finishes.
                    if (entry != null && entry.isDownloadable() && entry.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(entry.uri);
                        } else {
                            Intent srv = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            srv.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", entry.uri);
                            srv.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(srv);
                        }
                    }
                }
                break;

            case 13:  // Abort
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem entry = playlist.getItem(position);

                    if (entry != null) {
                        audioCacheService.cancelDownload(entry.uri);
                    }
                }
                break;

            case 14:  // Play
            case 15:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            case 16:  // Pause
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is on. Any other row is left untouched.
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:  // Delete
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                    // For the track the service is on, playback is stopped first. In every case
                    // with a bound cache service, the track's cached progress is reset to 0 and
                    // the rows are redrawn.
                    if (playing && playlist.isCurrentIndex(position)) {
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
                        }
                    }
                }
                break;

            case 19:  // Remove from Cache
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(position);

                    if (entry != null) {
                        // With no bound cache service, the deletion goes through a DELETE intent
                        // instead.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(entry.uri);
                        } else {
                            Intent srv = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            srv.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", entry.uri);
                            startService(srv);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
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
        // A running track-info fetch is cancelled so its result does not arrive after the activity
        // is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here covers leaving by any route, since onPause always runs before the activity
        // stops.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are checked again on return. An EXPANDED status asks for a
        // fresh expansion, and a SAVED status reloads the file with the one-day limit. Any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio194889_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                final long maxAgeMillis = (1000 * 60 * 60 * 24);

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change, and onPause resets the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved so onCreate can treat the fetch as pending after a rotation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing. Otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Runs on every start. The player type is read again from preferences, the audio service
        // is bound unless a binding exists or is pending, and the cache service is bound unless
        // already bound. Each receiver is registered only if its field is null, and onStop nulls
        // the field after unregistering, so a receiver is never registered twice.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindingStarted == false) {
            bindingStarted = true;
            // Binds with the START action, so the service knows the binding came from this screen
            // and not from a play request.
            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");

            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes from a service reference left over from an earlier binding. The fresh binding
        // refreshes again in setupService.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is still saving or expanding,
        // in which case that run writes the file itself.
        if (playlistExpandable) {
            if (!Radio194889_PlaylistManager.isSavingOrExpanding(Radio194889.this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the progress chain and drops cached views so the next start looks them up and
        // posts afresh. The blink is stopped with the time text left visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor)
    {
        // A colour of -1 means no swatch colour, so the control bar keeps its background. The text
        // colour is then applied, and -1 there again falls back to the toolbar theme.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh item's action view to show the spinner. Before the menu exists only the
     * pending flag is set, and onCreateOptionsMenu applies it later. The flag is also saved across
     * rotations.
     */
    private void updateRefreshMenuItem()
    {
        boolean pending = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Collapses the spinner if the menu exists and always clears the pending flag, so a menu
     * created later does not start it.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * A colour of -1 takes the text colour from the toolbar theme attribute. When that attribute
     * is missing, themeColor keeps its earlier value. The resulting themeColor tints the play,
     * pause and stop icons and colours the title and time text.
     */
    private void applyToolbarColors(int actionBarColor)
    {
        if (actionBarColor == -1) {
            int toolbarColorTheme = ThemeUtils.resolveAttr(Radio194889.this, R.attr.toolbar_theme);

            if (toolbarColorTheme != 0) {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorTheme));
                themeColor = actionBarColor;
            }
        } else {
            themeColor = actionBarColor;
        }
        tintColor = themeColor;
        int toolbarColorTheme = ThemeUtils.resolveAttr(Radio194889.this, R.attr.toolbar_theme);
        if (toolbarColorTheme != 0) {
            Context primaryColor = ThemeUtils.getThemedContext(this, toolbarColorTheme);

            tintColor = ThemeUtils.getAccentColor(primaryColor, themeColor);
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled()  { return true; }
    @Override
    protected boolean isDetailActivity()  { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(Radio194889.this, "material"); }

    /**
     * Share becomes an always-shown action when showShareAction is set, and is removed otherwise.
     * Refresh stays only for expandable playlists, and a spinner deferred by updateRefreshMenuItem
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code names the sound kind, as in handleRingtoneRequest. pendingTrackIndex
        // holds the track position stored before the prompt.
        switch (requestCode) {
        case AUDIO_FILE_SAVE_PERMISSION_CODE:  // Ringtone request
            // The sound is set only when the first result is a grant. A refusal just drops the
            // pending request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every outcome, including request codes handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getEventName()
    {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        // Layout hook the base activity calls to set the shared audio screen layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Brings the cache states of the playlist entries in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list this task reads and updates.
         */
        Radio194889 activity;

        /**
         * Reconciles each playlist entry's cache record. Downloaded flags are matched against the
         * files on disk. When the service is bound, queued entries are re-queued while downloads
         * are allowed, stale PLAYING or STREAMING marks become STOPPED, and the service's current
         * entry gets STREAMING, PLAYING or PAUSED. It returns true when anything changed, and the
         * loops stop early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Boolean result = Boolean.valueOf(false);

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean checkCurrentIndex = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, entries are compared with
                    // AudioItem.empty(), and checkCurrentIndex is false anyway, so no entry counts
                    // as current.
                    AudioItem currentAudioItem = (checkCurrentIndex ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem playlistEntry = activity.playlist.getItem(i);

                        if (playlistEntry != null) {
                            String playlistEntryUri = playlistEntry.uri;
                            boolean isCurrentAudioItem = playlistEntry.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasItem(playlistEntryUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistEntryUri);
                                // A downloaded entry is demoted when its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistEntryUri, false);
                                        result = Boolean.valueOf(true);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistEntryUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistEntryUri, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.valueOf(true);
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (allowDownloads && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistEntry.isDownloadable() && playlistEntry.type.isLiveStream() == false) {
                                        activity.audioCacheService.enqueueDownload(playlistEntry.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (checkCurrentIndex == false || isCurrentAudioItem == false)) {
                                    activity.audioCacheService.setStatus(playlistEntryUri, CacheItem.CacheState.STOPPED);
                                    result = Boolean.valueOf(true);
                                }
                            }
                            if (checkCurrentIndex && isCurrentAudioItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState mediaStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        mediaStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        mediaStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService = activity.audioCacheService;
                                    mediaStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped service leaves the current entry's status as it
                                    // is.
                                    continue;
                                }
                                audioCacheService.setStatus(playlistEntryUri, mediaStatus);
                                result = Boolean.valueOf(true);
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files on disk.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem playlistEntry = activity.playlist.getItem(i);

                        if (playlistEntry != null) {
                            String playlistEntryUri = playlistEntry.uri;

                            if (activity.audioCacheService.hasItem(playlistEntryUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistEntryUri);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(playlistEntryUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistEntryUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistEntryUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = Boolean.valueOf(true);
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean result = (Boolean)param;

            // Redraws only for a run that was not cancelled and changed something, and only while
            // the list view exists.
            if (isCancelled() == false && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }
}
