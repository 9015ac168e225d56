/*
 * Drives a screen that lists a radio playlist and controls its playback through a bound
 * AudioService and its download cache through a bound AudioCacheService. onCreate builds the
 * playlist from resources or asks Radio194805_PlaylistManager to load or expand it. onStart binds
 * both services and registers three local broadcast receivers; onStop saves, unbinds and
 * unregisters them again. The manager answers by broadcast, and PlaylistManagerReceiver then swaps
 * the shared playlist field, hands it to the service and refreshes the RecyclerView adapter.
 * Playback changes flow back through AudioServiceReceiver and the progressUpdater runnable into
 * the title, time and play/pause views.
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
 * The activity is its own click listener for the control buttons. refreshPlaylistView also passes
 * it to PlaylistAdapter as both the row click listener and the row context-menu listener. Every
 * row tap and row menu therefore ends up in onItemClick, onCreateItemContextMenu and
 * onContextItemSelected below, which share the playlist field and the service references with the
 * rest of the class.
 */
public class Radio194805 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * A value of -1 means no station has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex. Both share paths pass it to StationNames.getName to build
     * fallback text when no track text could be produced.
     */
    private int stationIndex = -1;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText" and restored in onCreate so the title survives recreation. The
     * stopped-state handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context
     * menu groups) while a permission request or the write-settings screen is outstanding. The
     * type doubles as the runtime permission request code, which lets onRequestPermissionsResult
     * map its cases back. A value of -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist row the pending sound request applies to. It is set together with
     * pendingPermissionType and reset together with it on every finish, refusal or cancel path.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so successive shuffle and repeat messages update one
     * toast object instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors. It tints the play, pause and stop icons and the title and
     * time text.
     */
    private int primaryColor = -536870913;
    /**
     * Derived in applyToolbarColors, starting from primaryColor and replaced by the toolbar
     * theme's accent when that theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * Becomes true in onServiceConnected. It is cleared on disconnect and when onStop unbinds, and
     * it decides whether playTrack must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that onStart does not issue a second bind while the first
     * connection is still in flight. It is reset only in onStop, after an actual unbind.
     */
    private boolean serviceBindPending = false;
    /**
     * These three flags gate both the adding of the ringtone, notification and alarm entries in
     * the row context menu and the handling of groups 1 to 3. As initialised here they are false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the per-row Share entry and its handler in onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action entirely instead of pinning
     * it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Alternates on each blink tick and decides whether that tick shows or hides the time view.
     */
    private boolean progressToggle = false;
    /**
     * The display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start. A value of -1 means none. The first of onServiceConnected or refreshPlaylistView that
     * can act consumes it and resets it to -1, so the same track is not started twice.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist goes through the PlaylistManager load, expand and save cycle instead
     * of being built directly from resources. It decides what onRestart and onStop do, and is
     * saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, kept only while needRefreshAction is true. startRefreshAnimation
     * and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * When true and no specific auto-play track is set, track 0 is started once the service and
     * playlist are both available.
     */
    private boolean autoPlayPending;

    /**
     * A single static checker shared by all instances and used by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The shared playlist instance. It is replaced wholesale by PlaylistManagerReceiver and, when
     * the service already holds the same list, by onServiceConnected. Menus, buttons and the
     * adapter all read it, so it can be null until a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheLoader cacheDialog;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync keeps running against an unbound cache service.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last toolbar swatch colour other than -1; it is also applied to the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * A Handler created with the activity on the main thread. Its posts from task callbacks
     * therefore run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog cycle. The progress
     * dialog's preparation starts the info fetch, and the fetch result then shows the track info
     * dialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int ASYNC_PROGRESS_DIALOG_ID = 3;

    // Dialog fields
    private View trackInfoView;
    /**
     * The track info dialog fields are filled by showTrackInfo and read in onPrepareDialog.
     * onSaveInstanceState stores all of them so an open dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancel both clear
     * it, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(ASYNC_PROGRESS_DIALOG_ID), because onPrepareDialog reads it to start the fetch. A
     * non-null value restored from the bundle marks a fetch still pending.
     */
    AudioItem currentItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it;
     * the task's listener clears it when the result arrives.
     */
    TrackInfoTask currentTrackInfoTask;
    /** Stream URI that is not queried again for track info. */
    volatile String lastBadHtml;

    /**
     * On connect, a service playlist that is the same list as this screen's replaces the local
     * instance, so the service's current index and state win. A null or empty service playlist
     * receives this screen's list instead. A different non-empty list in the service is left
     * untouched, and any pending auto-play then runs against whichever list is in place.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected (ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service. Its get() result is null-checked
            // below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true; // Track this so we can unbind in onStop()
            // Called before the playlist handshake below, so title, time and buttons reflect
            // whatever the service was already doing when the screen reconnects.
            updateNowPlayingUi();

            // If the service is paused when we first connect, we need to
            // start blinking the time UI
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }

                if (playlist != null) {
                    final Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        // Adopting the service's own instance keeps one Playlist object shared by
                        // the service and the adapter, so highlighted rows and the playing track
                        // cannot drift apart. The adapter is re-pointed because it still holds the
                        // old local instance.
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // A specific index wins over autoPlayPending, and both are cleared so a later
                    // reconnect does not replay. For example, a launch with AutoPlayTrack 4 calls
                    // playTrack(4) on the first connect and leaves autoPlayTrack at -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file and asked to
     * run mergeAndDeleteCache with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with the
         * {@link IBinder} of the communication channel to the Service.
         *
         * @param className The concrete component name of the service that has
         *                  been connected.
         * @param service   The IBinder of the Service's communication channel,
         */
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // setCurrentFile runs before mergeAndDeleteCache, so the merge call happens with
            // "audio_cache.dat" already selected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194805_cache.dat");
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         *
         * @param componentName The concrete component name of the service whose
         *                      connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache dialog reference is dropped together with the bound flag when the
            // connection is lost.
            cacheDialog = null;
        }
    };

    // Time-blinking
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time when progressToggle is true and hides it otherwise, then
            // flips the flag, so consecutive ticks alternate. BlinkTimer sets the tick rate. Every
            // place that stops the blinking also forces the view VISIBLE, because stopping could
            // land on a hidden phase.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time text from the service position. The runnable reposts
     * itself one second later only while the service reports isPlaying, so pausing or stopping
     * ends the loop without any explicit cancel. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling from inside the runnable keeps at most one pending callback per
                    // cycle. updateNowPlayingUi removes any pending copy before posting, so two
                    // loops never overlap.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar the time view itself carries the reposted callback;
                    // setTimeText has just looked that view up if it was not cached.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "Now Playing" text for a given audio item.
     * @param ai the current audio item
     * @return the "Now Playing" text
     */
    private String buildNowPlayingText (AudioItem ai) {
        // Builds the title plus a parenthesised list of the non-empty fields in album, artist,
        // year order. For title "Song", no album, artist "Band" and year "1999" the result is
        // "Song (Band, 1999)". With album "A" and year "1999" only, it is "Song (A, 1999)".
        String trackText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean b_album = album != null && album.length() > 0;
                boolean b_artist = artist != null && artist.length() > 0;
                boolean b_year = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; otherwise the bare title is kept.
                if (b_album || b_artist || b_year) {
                    // Add the meta data
                    String metaText = title + " (";
                    if (b_album) {
                        metaText += album;
                        if (b_artist) {
                            metaText += ", " + artist;
                        }
                        if (b_year) {
                            metaText += ", " + year;
                        }
                    } else {
                        if (b_artist) {
                            metaText += artist;
                            if (b_year) {
                                metaText += ", " + year;
                            }
                        } else if (b_year) {
                            metaText += year;
                        }
                    }
                    title = metaText + ")";
                }
                trackText = title;
                // A shareable URI is appended after a single space, so "Song" with a shareable uri
                // u becomes "Song u".
                final boolean isUrl = ai.hasShareableUri();
                if (isUrl) {
                    if (trackText.length() > 0) trackText += ' ';
                    trackText += ai.uri;
                }
            } else {
                final String uriStr = ai.uri;
                if (uriStr != null && uriStr.length() > 0) {
                    trackText = ai.uri;
                }
            }
        }
        // Every path, including a null item, ends in this format call with trackText as its
        // argument.
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public final void onItemClick (final int id) {
        // Negative positions are ignored, so a row without an adapter position never reaches
        // playTrack.
        if (id < 0) return;
        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu (final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets or creates a preferences object for the activity.
     * @return the shared preferences object
     */
    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes are stored in this file.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Produces "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194805_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh request made before the menu existed, for example when onCreate
            // saw an expansion already running.
            if (refreshAnimating) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        // A case sets handled to false when the selection should still reach the superclass. The
        // shuffle cases do so even after applying their mode.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // Share text priority: first the service's now playing text, unless it equals
                // no_track, followed by a shareable URI of its current item; then the local
                // playlist's current item; and finally the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, audioTitle);
                    }
                    final AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        final boolean isUrl = ai.hasShareableUri();
                        if (isUrl) {
                            if (trackText.length() > 0) trackText += ' ';
                            trackText += ai.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                final Intent postShare = new Intent(Intent.ACTION_SEND);
                postShare.setType("text/plain");
                postShare.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(postShare);
                break;
            }

            // Refresh saves the list scroll position before the rebuild and then starts a fresh
            // expansion, which shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // This item only reports that there is no current track; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Shuffle changes are applied without a message because the menu shows its own state.
            // handled stays false so the superclass also sees the selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Repeat modes need a local playlist. Without one the selection goes unhandled and is
            // passed to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Stop goes through a service start intent built from the service's own stop action
            // and class rather than a direct method call.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // The ternary returns the superclass result unchanged.
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected (final MenuItem item) {
        // onCreateItemContextMenu stored the row position as the item id and the action as the
        // group id. An id of -1 marks an item that did not come from that menu, so it goes to the
        // superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int cmd = item.getGroupId();
        switch (cmd) {
            // Each sound case needs its allow flag. When system settings cannot be written yet,
            // the request goes through the write-settings screen first and is resumed in
            // onActivityResult using the pending fields.
            case 1: { // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: { // Set as notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: { // Set as alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // The text is built from the chosen row rather than the playing track. A missing item
            // or a missing playlist shows an error toast instead of sharing.
            case 4: { // Share
                if (shareAllowed) {
                    Intent postShare = null;
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String trackText = buildNowPlayingText(ai);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            postShare = new Intent(Intent.ACTION_SEND);
                            postShare.setType("text/plain");
                            postShare.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (postShare != null) {
                        startActivity(postShare);
                    }
                }
                break;
            }

            // currentItem is set before showDialog because onPrepareDialog for the progress dialog
            // reads it to choose and start the info task.
            case 6: { // Show track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        currentItem = audioItem;
                        showDialog(ASYNC_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }

            // Download-then-play applies only to downloadable items that are not live streams. A
            // pending PLAY intent for the AudioService is handed to the cache download, so
            // playback starts once the file is ready.
            case 11: { // Download, then play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Build a pending intent that will instruct the AudioCacheService to start downloading the
                    // audio and then start the AudioService playing when the download completes.
                    final int requestId = IdGenerator.next();
                    // This local copies the field so the intent extras below use one consistent
                    // reference.
                    final Playlist playlist = this.playlist;

                    // Build the intent that will start the AudioService.
                    final String trackTitle = audioItem.title;
                    final Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                    }

                    // The manager prefix, playlist id, track title and a pending load intent
                    // travel in the PLAY intent, so the service can start with the right list even
                    // if this activity is gone by then.
                    final String pmPrefix = Radio194805_PlaylistManager.getPrefix();
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                    }

                    // Get an intent that can be used to load the playlist, if necessary.
                    final Intent loadIntent = Radio194805_PlaylistManager.createLoadIntent(this,
                            "Radio194805_playlist.json");
                    // Each PendingIntent gets its own IdGenerator request code. Intents that
                    // differ only in extras are treated as equal, so a shared code would let a
                    // later request reuse or replace an earlier one's PendingIntent.
                    final PendingIntent pendingLoadIntent = PendingIntent.getService(
                            this,
                            IdGenerator.next(),
                            loadIntent,
                            0);
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            pendingLoadIntent);

                    // Build the pending intent that will start the AudioService.
                    final PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            requestId,
                            autoPlayIntent,
                            0);

                    // A bound cache service is called directly; otherwise the same request is sent
                    // as a DOWNLOAD intent carrying the autoplay flag and the pending play intent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            // Start the downloading of the item, then autoplay when it is available
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        // Returning here skips the shared return at the end, though it has the
                        // same result.
                        return true;
                    }
                }
                break;
            }

            // Enqueueing uses the same downloadable and live-stream guards as download-then-play,
            // but sends no autoplay intent and sets AUTOPLAY to false on the fallback intent.
            case 12: { // Enqueue download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        final Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }

            // Cancel needs a bound cache service; without one the selection does nothing.
            case 13: { // Cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the chosen row through playTrack.
            case 14:
            case 15: { // Play
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and Stop act only when this screen's list is the service's list and the row is
            // its current index, so they cannot interrupt a track from another list or another
            // row.
            case 16: { // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // When the row is the service's current track, playback is stopped and its cache
            // progress reset. Otherwise only the cache progress is reset, and only if the cache
            // service is bound. The adapter is redrawn after either change so row markers update.
            case 18: { // Remove from list
                boolean needNotify = false;
                if (audioService != null && playlist != null) {
                    final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needNotify = true;
                    }

                    if (needNotify) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // A bound cache service deletes the file directly; otherwise a DELETE intent carrying
            // the item's URI is started.
            case 19: { // Remove cached copy
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including those whose guards did nothing, reports the selection as
        // consumed.
        return true;
    }

    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestSetAsSound(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194805_activity_title);
        final ViewStub containerStub =
                (ViewStub) findViewById(R.id.music_controls);

        // The controls are inflated into the stub; if inflation yields no view, the stub is hidden
        // so no empty space is left.
        if (containerStub != null) {
            containerStub.setLayoutResource(R.layout.radio_controls);
            containerStub.setInflatedId(View.NO_ID); // Inflated view keeps its own layout's ID
            View inflated = containerStub.inflate();
            if (inflated == null) {
                containerStub.setVisibility(View.GONE);
            }
        }

        // The null checks allow the fields to be already set, and each button registers this
        // activity as its click listener.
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

        // Fixed size is declared for the recycler; the layout manager is kept in a field because
        // saveListState and refreshPlaylistView read and move its scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when the track info dialog is showing or its info is still being fetched
        boolean trackInfoPending;
        // Restores the track info state. A non-null restored currentItem also marks the info as
        // pending, which later keeps the playlist load from using the one-day age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentItem != null) {
                trackInfoPending = true;
            }

            // Restore fields for the track info dialog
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

            // Restores the refresh progress request and the menu flags so the toolbar matches the
            // state before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The auto-play extra is read only on a fresh start; after recreation the saved state
        // governs instead.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already busy, an expandable list is loaded through the manager
        // and arrives by broadcast. Otherwise the playlist is built synchronously from the
        // resource arrays with automatic expansion, the saved shuffle mode and repeat off.
        if (!Radio194805_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194805_track_types,
                    R.array.Radio194805_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day. A zero age is
                // passed instead while track info is showing or pending.
                final long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194805/radio_playlist_586937_236164_194805";
                final Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio194805_track_files,
                        R.array.Radio194805_track_titles,
                        R.array.Radio194805_track_descriptions,
                        R.array.Radio194805_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // The built playlist is shown at once, and refreshPlaylistView may also start
                // auto-play if the service is already connected.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the menu flags are derived afresh only on a fresh start;
            // after recreation the restored values stand. The result still arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194805_track_types,
                        R.array.Radio194805_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio194805_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while the playlist is being expanded.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the last rotation setting
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1); // May be changed when the toolbar swatch loads
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task first means its listener cannot post a dialog into a destroyed
        // activity; the item and service references are then dropped.
        if (currentTrackInfoTask != null) {
            currentTrackInfoTask.cancel(true);
            currentTrackInfoTask = null;
        }
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onRestoreInstanceState (final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart () {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio194805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                final long maxAge = 86400000; // 24 hrs
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStart () {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio player service if not bound already.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            final Intent startAudioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            startAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startAudioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to Now Playing updates
        if (audioServiceReceiver == null) {
            // The filter covers state, now playing text, position, track change and error
            // broadcasts from the service; AudioServiceReceiver branches on the action.
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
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

        // Subscribe to the SetRingtone receiver
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Subscribe to the Playlist Manager receiver
        if (playlistManagerReceiver == null) {
            // The filter covers loaded, not loaded, saved, expanded and error broadcasts from this
            // screen's playlist manager.
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    // Note that onStop() is not guaranteed to be called in all cases when the process is killed.
    // Therefore we should use onPause() to save persistent state, and onStop() for releasing
    // non-persistent resources.
    protected void onStop () {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so no
        // save request overlaps one already in progress.
        if (playlistExpandable && !Radio194805_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindPending is reset only after an actual unbind; a bind still in flight at this
        // point keeps it true.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Removing the pending callback ends the progressUpdater loop while the screen is hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Nulling trackTitleView makes the next updateNowPlayingUi rewrite the title, since that
        // method sets the title only while the cached view is null.
        trackTitleView = null;
        seekBar = null;
        // The time view is forced visible after stopping the blink, because the blink could have
        // stopped on a hidden phase.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save non-persistent fields for the track info dialog
        if (currentItem != null) {
            outState.putParcelable("GettingTrackInfo", currentItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onClick (final View element) {
        if (element == null) return;

        final int id = element.getId();
        // Play hands this screen's list to the service and starts from the playlist's current
        // index, or from 0 when there is no playlist. For example, with row 2 selected the PLAY
        // intent carries TRACK_INDEX 2.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode planned =
                    getPlaylistMode();
            if (planned == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode oldMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (oldMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Changes the color of all of the UI elements.
     *
     * @param toolbarTitleColor the theme color
     */
    private void applyToolbarColors(final int toolbarTitleColor) {

        if (toolbarTitleColor == -1) { // Not initialized yet
            // Retrieve the colors from the current theme
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarTitleColor;
        }

        // The accent starts equal to primaryColor and is replaced by the theme accent only when
        // the toolbar theme attribute resolves to a non-zero id.
        accentColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Update the UI
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        final TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) {
            tc.setTextColor(primaryColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // The write-settings check exists only from Marshmallow onward; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Default to true for older devices
            return true;
        }
    }

    private void requestSetAsSound(final int type, final int trackId) {
        // The pending fields are set first because the rationale dialog's button handler and
        // onRequestPermissionsResult both read them later.
        pendingPermissionType = type;
        pendingPermissionTrack = trackId;

        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one; otherwise the permission is requested directly with the sound type as the request
        // code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // accepts it, request the permission.
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, so it still holds the type set at the start
                                        // of this call.
                                        ActivityCompat.requestPermissions(Radio194805.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, the type maps straight to its RingtoneManager
            // constant and the pending fields are cleared at once. A type outside 1 to 3 sets
            // nothing.
            switch (type) {
                case 1: {
                    setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The pending type and track survive the trip to the system settings screen, which is opened
     * for this package with request code 50 and resumed in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackId) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Set the audio track as a system sound.
     *
     * @param trackId    the track to use as the sound
     * @param soundType  the type of sound being set
     */
    private void setAsSound (final int trackId, final int soundType) {
        // Checks run in order: mounted external storage, a playlist, a valid non-null item, not a
        // live stream, and for ringtones a phone. Each failure shows a toast naming the sound type
        // where the message needs it, then returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ai = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackId)) {
                ai = playlist.getItem(trackId);
            }
            if (ai == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            } else {
                if (ai.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // If we don't have a phone, notify the user that we can't set a ringtone.
        if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            // A ringtone needs telephony; notification and alarm sounds do not.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the sound type are handed to SetRingtoneService. Its
        // outcome comes back as a broadcast to SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", ai);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String retval = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                retval = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                retval = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                retval = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return retval;
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String text) {
        // The time view is looked up on first use and then cached; the blink and progress code
        // rely on this field.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The local current index moves even when the service is missing. The item is taken from the
     * adapter, and nothing is sent unless both the item and the service exist. After starting, the
     * service is bound if needed, or the UI is updated at once.
     */
    private void playTrack (final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item for the track
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem ai = adapter != null ? adapter.getItem(trackIndex) : null;

        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                // The bind reuses the play intent, and serviceBindPending stops onStart from
                // binding a second time.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewHtml(final String uri) {
        // A null URI counts as not new; any other URI is new unless it equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons (final boolean isPlaying) {
        // Play and pause are kept mutually exclusive. Pause shows only while the service is
        // playing this screen's list, so a service playing another list still shows Play here.
        final boolean hidePlay = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the state of the UI to reflect the current state of playback.
     */
    private void updateNowPlayingUi() {
        // Does nothing unless the service holds this screen's list. The title is set only when the
        // title view is not cached yet, and any pending progress callback is removed before a new
        // one is posted so only one loop runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Check if the device has a phone.
     *
     * @return true if has a phone
     */
    private boolean hasPhone () {
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone.
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case ASYNC_PROGRESS_DIALOG_ID: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // recreates it and onPrepareDialog starts a fresh fetch. With no task running,
                // cancel only dismisses.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTrackInfoTask != null) {
                            currentTrackInfoTask.cancel(true);
                            currentTrackInfoTask = null;
                            currentItem = null;
                            removeDialog(ASYNC_PROGRESS_DIALOG_ID);
                        }
                    }});
                return dialog;
            }

            default: return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog (final int id, final Dialog dialog) {
        // The fetch is started here rather than in onCreateDialog because preparation runs on
        // every showDialog, while creation happens only once per dialog id.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string; the sections
                    // below are shown only when their text is non-empty.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                // Description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content; an immediate scrollTo would act on an unmeasured
                            // view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == ASYNC_PROGRESS_DIALOG_ID) {
            // Live streams are queried with a StreamInfoTask only when isNewHtml accepts their
            // URI; otherwise empty info is shown at once. Assets and remote files use their own
            // tasks. With no item, an error toast is posted and the dialog removed.
            final AudioItem ai = currentItem;
            if (ai != null) {
                // Live streams get their info from the stream server
                if (ai.type.isLiveStream()) {
                    if (isNewHtml(ai.uri)) {
                        currentItem = ai;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo (final StreamInfo ti) {
                                currentTrackInfoTask = null;
                                currentItem = null;
                                showTrackInfo(ai, ti);
                            }
                        };
                        final StreamInfoTask t = new StreamInfoTask(listener);
                        currentTrackInfoTask = t;
                        t.execute(new String[]{ai.uri});
                        return;
                    }
                    showTrackInfo(ai, StreamInfo.empty());
                    return;
                }

                currentItem = ai;
                final String uriStr = ai.uri;
                TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo (final StreamInfo ti) {
                        currentTrackInfoTask = null;
                        currentItem = null;
                        showTrackInfo(ai, ti);
                    }
                };

                // Asset paths are prefixed with the playlist folder when it is non-empty. For
                // folder "music" and uri "a.mp3" the task opens "music/a.mp3".
                if (ai.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(receiver);
                    currentTrackInfoTask = task;
                    try {
                        String path = uriStr;
                        final String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            path = audioFolder + '/' + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (final IOException iox) {
                        iox.printStackTrace();
                        currentTrackInfoTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radio194805.this,
                                            getString(R.string.error_could_not_get_selected_item),
                                            Toast.LENGTH_LONG ).show();
                                    removeDialog(ASYNC_PROGRESS_DIALOG_ID);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(receiver);
                currentTrackInfoTask = task;
                task.execute(new String[]{uriStr});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                        @Override
                        public void run () {
                            Toast.makeText(Radio194805.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG ).show();
                            removeDialog(ASYNC_PROGRESS_DIALOG_ID);
                        }
                    });
            }
        }
    }

    /**
     * Shows the track info dialog.
     * @param ai the item the info belongs to
     * @param ti the track info to show in the dialog
     */
    void showTrackInfo (final AudioItem ai, final StreamInfo ti) {
        // The work is posted to the handler so this method can be called from a task callback; the
        // progress dialog is removed before the info dialog appears.
        currentTrackInfoTask = null;
        currentItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(ASYNC_PROGRESS_DIALOG_ID);
                    // Empty info is recognised by reference against StreamInfo.empty(). In that
                    // case only the item's own title and description are shown, and the stream
                    // section is blank.
                    if (ti != null && ti != StreamInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (ti.getSongTitle().length() > 0) {
                            // A non-empty song title is placed under the item title after a blank
                            // line. For item "Radio" and song "X" the title reads "Radio", an
                            // empty line, then "X".
                            trackInfoTitle = ai.title + newLine + newLine + ti.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the system line
                        // separator.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(ti.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                ti.currentListeners, ti.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, ti.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, ti.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, ti.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared; the description comes from the
                    // item and the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(ai.uri);
                }});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (final Menu menu)
    {
        final boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    private void expandPlaylist() {
        // Start a background process that will expand the playlist
        final Intent pmIntent = new Intent("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio194805_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio194805/radio_playlist_586937_236164_194805";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194805_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194805_track_files);
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194805_track_titles);
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194805_track_descriptions);
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194805_track_types);
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194805_playlist.json");
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        // Show the refresh progress icon
        startRefreshAnimation();
    }

    /**
     * Refreshes the audio list adapter from the current playlist object.
     */
    private void refreshPlaylistView() {
        // The adapter is created once with this activity as its listeners and later only
        // re-pointed at the new playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio194805);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous state if any
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scroll position comes from the "listIndex" value written by saveListState, defaulting to
        // the first row.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so it
        // never interrupts playback already running. autoPlayTrack is consumed either way, while
        // autoPlayPending stays set when neither request exists.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes the service use the given playlist, keeping the service's current track selected
     * when the playlist is the one the service is playing.
     */
    private void adoptPlaylist(final Playlist newPlaylist) {
        // If the service's list is not identical to the playlist field and is not the same list as
        // newPlaylist, nothing changes. Otherwise the service's current track is carried over, the
        // playback state copied and newPlaylist installed in the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept while it still points at the service's current
                    // item. If not, the item is searched for in newPlaylist, first by item and
                    // then by URI. For example, index -1 with the current item at row 5 of the new
                    // list selects row 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
     * fall back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent pmIntent = new Intent("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.LOAD",
                null, this, Radio194805_PlaylistManager.class);
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194805_playlist.json");
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    private void savePlaylist() {
        final Intent pmIntent = new Intent("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.SAVE",
                null, this, Radio194805_PlaylistManager.class);
        pmIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194805_playlist.json");
        // The intent carries only the file name, so the list to save is handed over through
        // setCurrentPlaylist before the service starts.
        Radio194805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Gets the appropriate shuffle mode for the current playlist.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority: the saved preference, then the local playlist, then the service, then
        // SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultPlaylistType = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (defaultPlaylistType == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // Set to the default
            defaultPlaylistType = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return defaultPlaylistType;
    }

    /**
     * With a menu item, the action view is expanded now and the request flag cleared; without one,
     * the flag is set so onCreateOptionsMenu can replay the request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a pending request is dropped.
        refreshAnimating = false;
    }

    /**
     * Sets the repeat mode in the service and the playlist and
     * persists it to the preferences.
     * @param repeatMode the repeat mode to set
     * @param message a toast message to display
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode in the playlist and the service's playlist and
     * persists it to the preferences.
     * @param shuffleMode the shuffle mode to set
     * @param message a toast message to display
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Both the local playlist and the service's playlist receive the mode, and "PLAYLIST_MODE"
        // is committed. Because getPlaylistMode reads that preference first, the stored mode then
        // overrides any playlist value.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is stored, or 0 when none is fully visible. When a
            // playlist exists, its playback state and current index are saved too, which requires
            // its playbackState to be non-null.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Persist the current state of the list view
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor state = prefs.edit();
                if (state != null) {
                    state.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        state.putString("playerState", playlist.playbackState.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    state.commit();
                }
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only retextured, so rapid calls
            // update the same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; back or an
        // outside tap reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * This AsyncTask syncs up the audio cache with the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio194805 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist p = activity.playlist;
            boolean found = false;
            // Nothing is done without both a playlist and a bound cache service. Without an audio
            // service only the downloaded flags are reconciled; with one, transient states and the
            // current track are handled too.
            if (p != null && activity.audioCacheService != null) {
                final boolean isDownloadEnabled =
                        NetworkState.isDownloadAllowed();
                // Only use the service's current item if this playlist is the one loaded into the service.
                if (activity.audioService != null) {
                    final boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, current is AudioItem.empty() rather
                    // than the service's item, so its current track is not matched against these
                    // rows.
                    final AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // An item flagged as downloaded stays so only while its cache
                                    // file exists. Otherwise the flag is cleared and the list is
                                    // marked for a redraw.
                                    final boolean shouldBeDownloaded = (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!shouldBeDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        found = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the downloaded flag
                                    // gets the flag if its file exists and is reset to NONE if
                                    // not; either way the rows are redrawn.
                                    final CacheItem.CacheState itemState = cacheItem.state;
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean exists = (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        found = true;
                                    }
                                }

                                // Cleanup in-progress statuses
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // When downloads are allowed, queued downloadable, non-live items
                                // are enqueued again. PLAYING and STREAMING records that are not
                                // this list's current track are demoted to STOPPED.
                                if (isDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING) {
                                    if (!sameList || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                } else if (itemState == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                }
                            }

                            // If this is the selected item and the player is running, mark it as
                            // playing.
                            if (isCurrentItem && sameList) {
                                // The current track of this list is marked STREAMING or PLAYING
                                // while the service plays, or PAUSED while paused; a stopped
                                // service leaves its record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    found = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                } else {
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean shouldBeDownloaded = (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!shouldBeDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        found = true;
                                    }
                                } else {
                                    final CacheItem.CacheState itemState = cacheItem.state;
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean exists = (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(found);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean found) {
            // The rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && found.booleanValue()) {
                // Refresh the adapter in order to update image markers
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives an Intent that the AudioService has somehow changed.
         * This receiver is registered in onStart and unregistered in onStop.
         *
         * @param context the context the AudioService is running under
         * @param intent the intent that represents what has changed and how
         */
        @Override
        public void onReceive (final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Computed once per broadcast, before any branch, from the playlist field and the
            // service's list at that moment.
            final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            // Ignore notifications unless this playlist is the one being played
            if (!isPlayingThisPlaylist) return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf is called on
                // it directly.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing refreshes the title and shows the pause button, stops any blinking
                    // with the time visible, and resets the seek bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused swaps back to the play button and starts blinking the time display.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }

                    // Stopped looks up the seek bar if needed, resets it and the time to zero and
                    // stops blinking. It blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so the markers follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is treated as 0.
                final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingRawText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped and the
                // title is not already no_track, the incoming text is replaced by an empty title.
                if (nowPlayingRawText == null || nowPlayingRawText.length() == 0) {
                    nowPlayingRawText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingRawText = "";
                    }
                }
                setTrackTitle(nowPlayingRawText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The autoPlay flag is computed before the playlist field is replaced, so it
                // compares the service's list with the old local list.
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = savedRepeat != null
                        ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the loaded list. Repeat is set to the saved mode (OFF
                // when none is saved) and shuffle set from getPlaylistMode.
                final Playlist p = Radio194805_PlaylistManager.getCurrentPlaylist();
                // The loaded list takes the saved repeat mode and the current shuffle mode, is
                // adopted and shown, and is saved again. It goes to the service when autoPlay
                // held, and blinking starts if the service is paused on it.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try again, using a freshly expanded list.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists always start with repeat OFF, unlike loaded ones, and are not
                // saved here because the expand request already asked the manager to save.
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist p = Radio194805_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when no playlist was handed over.
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the refresh progress. The status text must
                // name a PlaylistStatus constant for valueOf, while a missing status is ignored.
                final String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
