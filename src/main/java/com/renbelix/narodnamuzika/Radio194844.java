/*
 * Shows one radio station's playlist in a RecyclerView, drives playback through a bound
 * AudioService, and keeps cache records in step through a bound AudioCacheService. onCreate builds
 * the playlist straight from resource arrays, or, when it is expandable, asks
 * Radio194844_PlaylistManager to load or expand it in the background. The manager's results come
 * back as local broadcasts; the activity adopts the new playlist and hands it to the audio
 * service, which is shared with other screens. The playlist and audioService fields are the shared
 * state, and most UI updates first check that this playlist is the one active in the service.
 * onStart binds both services and registers the receivers, onStop undoes each step, and onCreate
 * must set broadcastManager before the first onStart.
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
 * Serves as the click listener for the play, pause and stop buttons, and as the row-click and
 * context-menu listener for PlaylistAdapter. The adapter receives this instance when
 * setupPlaylistView creates it. The same class handles the permission flow for turning a track
 * into a ringtone, notification or alarm sound.
 */
public class Radio194844 
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isRadioActivity = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station has been chosen yet; onCreate swaps it for StationNames.getDefaultIndex.
     * The share actions then use it to name the station when nothing more specific is known.
     */
    int stationIndex = -1;

    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and by savePlaylistState, which records the first fully
     * visible row so setupPlaylistView can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog (id 2) is on screen. It is saved across recreation so
     * onPrepareDialog refills the dialog, and it is cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are filled by showTrackInfo, saved and restored through the instance
     * state bundle, and read by onPrepareDialog; an empty or null value hides that field's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of dialog 2, kept in a field so onPrepareDialog and onSaveInstanceState
     * can find its child views after onCreateDialog has built it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description inside dialog 2, captured in onSaveInstanceState
     * and reapplied by a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /**
     * The item whose metadata is being fetched while progress dialog 3 shows. It is saved as a
     * parcelable so a recreated activity can restart the fetch, and it is cleared once the result
     * or a failure arrives.
     */
    AudioItem pendingTrackItem;

    /**
     * Uri of the last live stream whose info request came back with status 0; isNewErrorHtml
     * compares against it so a second request for that stream shows the item's own data without
     * another network fetch.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable, and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records that refresh progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu starts the progress when it finds this set.
     */
    private boolean refreshProgressShowing;
    private MenuItem refreshMenuItem;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position carried across the
     * permission dialogs and system screens; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding marks a bindService call
     * already in flight so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * One Toast is created lazily and reused by showToast, which only changes its text before
     * showing it again.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string by the receivers.
     */
    private String statusText;

    /**
     * These flags decide which context-menu entries exist and which selections act: ringtone,
     * notification and alarm start false, so only the info and share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager; onStart creates and registers them, and onStop unregisters and clears
     * them.
     */
    private AudioServiceReceiver audioReceiver;
    private CacheLoader cacheListener;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; it is used to dismiss dialogs and show results outside the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the elapsed-time text while playback is paused: each tick shows or hides the view
     * and flips blinkVisible. The paused branches start it, and every other state stops it and
     * leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up the tick does nothing, so the flag does not
            // flip either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * View references are looked up lazily by the setters that use them. onStop clears
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    TrackInfoTask trackInfoTask;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, -1 for none.
     * setupPlaylistView or onServiceConnected consumes it once, whichever finds both a playlist
     * and the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once playlist and service are both available; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by
     * Radio194844_PlaylistManager, not built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Obtained in onServiceConnected. Every use checks it for null, because it stays null until
     * the connection arrives and is cleared in onDestroy.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Set at the top of onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a running sync stops between playlist items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Defaults are white with 0xdf alpha. applyToolbarTheme replaces textColor and secondaryColor
     * from the toolbar theme or a palette swatch.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    private int secondaryColor = 0xdfffffff;

    /**
     * Background task that reconciles each playlist item's cache record with the files on disk and
     * with the audio service's playback state. It returns whether any record changed, and
     * onPostExecute redraws the list when one did.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Radio194844 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Takes one of two paths. With the audio service bound it fixes downloaded flags, requeues
         * queued downloads, and sets playback states on records. Without the service it only fixes
         * the downloaded flags against the files on disk.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // go through playlist and update cache status of all items
            boolean changed = false;
            // With no playlist or no bound cache service the task changes nothing and returns
            // false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Whether downloads may start is read once per run and applies to every item in
                // it.
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When another playlist is active, currentItem becomes AudioItem.empty(), so
                    // isCurrentTrack is decided by comparing each item against that.
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked before each item, so cancel(true) from onStop ends the loop
                        // without finishing the remaining items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem != null) {
                            String filePath = aItem.uri;

                            boolean isCurrentTrack = aItem.isSameAs(currentItem);

                            // Only items that already have a cache record are reconciled; items
                            // with no record can still get a playback state further down.
                            if (activity.audioCacheService.hasItem(filePath)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(filePath);

                                // A record marked downloaded whose file is gone is demoted to not
                                // downloaded.
                                if (item.downloaded) {
                                    // isCachedFilePresent also returns false for a null or empty
                                    // file name, so such a record is demoted too.
                                    boolean fileExists = activity.isCachedFilePresent(item.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded item must exist in cache
                                    boolean fileExists = activity.isCachedFilePresent(item.fileName);

                                    // A record whose state is DOWNLOADED but whose flag is false
                                    // is repaired both ways: with the file present the flag is
                                    // set, without it the state drops to NONE. Either way the list
                                    // needs redrawing.
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(filePath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // continue downloading queued items if connections are allowed
                                CacheItem.CacheState status = item.state;
                                // status comes from the record fetched before the updates above. A
                                // QUEUED item is requeued only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(aItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING is marked STOPPED
                                    // unless it is the current track of the playlist the service
                                    // is playing.
                                    if (!playlistIsActive || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (playlistIsActive &&
                                    isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(filePath, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service no playback state is known, so this path only
                    // corrects downloaded flags and leaves queued and playing states alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem != null) {
                            String filePath = aItem.uri;

                            // make sure item's status is up-to-date
                            if (activity.audioCacheService.hasItem(filePath)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(filePath);

                                if (item.downloaded) {
                                    boolean fileExists = activity.isCachedFilePresent(item.fileName);
                                    if (fileExists) {
                                        // A downloaded record whose file still exists is already
                                        // correct, so changed stays untouched for it.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(filePath, false);
                                }
                                else {
                                    // Records that are neither flagged downloaded nor in state
                                    // DOWNLOADED need no repair here.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // downloaded item must exist in cache
                                    boolean fileExists = activity.isCachedFilePresent(item.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(filePath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was rewritten, whether demoted,
                                // flagged or reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return (Boolean) changed;

        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not touch the list, because the activity may already be
            // stopped.
            if (isCancelled()) {
                return;
            }

            // refresh screen if necessary
            Boolean needRefresh = (Boolean) result;
            // The list is redrawn only when a record changed and the RecyclerView exists.
            if (needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                }
            }
        }
    }

    /**
     * Asks the cache service for the full path of the file name and checks it on disk. It returns
     * false when the service is unbound or the name is null or empty, so callers need not check
     * these.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns the lower-cased prefix joined to "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts the playlist manager's EXPAND action. The expander is built first and stored with
     * setCurrentPlaylist, then the intent passes the four resource array ids and the save file
     * name, with SAVE_AFTER_EXPANDING set. Refresh progress shows until the PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194844_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio194844/radio_playlist_586937_236164_194844";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the stored preference through getPlayMode, while repeat starts OFF for a
        // freshly expanded list.
        pe.shuffleMode = getPlayMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        // The built playlist goes into the manager's static slot before startService runs; the
        // intent itself carries only resource ids and the file name.
        Radio194844_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio194844_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio194844_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.renbelix.narodnamuzika.R.array.Radio194844_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio194844_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194844_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        startRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(com.renbelix.narodnamuzika.R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so changes made on other
        // screens take effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when already bound or when a bind is still waiting for onServiceConnected.
        if (!this.serviceBound &&
                !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this activity passes to the audio service in every intent
            // and assignment.
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // app's process, and a non-null field keeps them from being registered twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again once the
        // connection arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to file on stop, unless the manager is already
        // saving or expanding and will write it itself.
        if (this.playlistExpandable &&
                !Radio194844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both binding flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Removes pending one-second progress ticks so they do not keep running while the activity
        // is stopped.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }

        // Clearing the title view makes refreshPlayerUi set the now-playing text again after a
        // restart, since it does so only when this reference is null.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the pause blink and leaves the time view visible, in case the blink last hid it.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshProgressShowing so onCreateOptionsMenu starts the progress once the item is created.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressShowing = false;
        }
        else {
            // show the progress once the menu item exists
            this.refreshProgressShowing = true;
        }
    }

    /**
     * Collapses the action view when present and clears the deferred flag, so a later menu rebuild
     * does not show progress again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShowing = false;
    }

    /**
     * Syncs the control bar with the service, but only when this activity's playlist is the one
     * the service holds. It sets the title when the view was cleared, shows the position, starts
     * the one-second ticker while playing, and updates the play and pause buttons.
     */
    private void refreshPlayerUi() {

        if (this.audioService != null &&
                isPlaylistActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                // A position of -1 from the service is shown as "0:00"; other values go through
                // TimeFormatter.
                String posString = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
                setCurrentTimeText(posString);
                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        // Removing before posting keeps a single tick chain, even when this method
                        // runs several times in one second.
                        this.currentTimeView.removeCallbacks(this.progressRunnable);
                        this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Refreshes elapsed time once a second while playing: it reads the service position, updates
     * the seek bar when one was found and the time text, then reposts itself. The chain stops on
     * the first tick that finds the service not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio194844.this.audioService != null) {
                if (Radio194844.this.seekBar != null) {
                    int pos = Radio194844.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio194844.this.seekBar.setProgress(pos);
                        String posString = TimeFormatter.format(pos);
                        setCurrentTimeText(posString);
                    }
                    else {
                        Radio194844.this.seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (Radio194844.this.audioService.isPlaying()) {
                        Radio194844.this.seekBar.postDelayed(Radio194844.this.progressRunnable, 1000);
                    }
    
                }
                else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view.
                    int pos = Radio194844.this.audioService.getPosition();
                    if (pos != -1) {
                        String posString = TimeFormatter.format(pos);
                        setCurrentTimeText(posString);
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (Radio194844.this.audioService.isPlaying()) {
                        Radio194844.this.currentTimeView.postDelayed(Radio194844.this.progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * -1 means no alternative toolbar color came back, so the controls panel keeps its current
     * background; the text color is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarAlternativeColor, int textColor) {
        if (toolbarAlternativeColor != -1) {

            this.toolbarColor = toolbarAlternativeColor;

            // update controls panel
            LinearLayout controls = (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * -1 asks for the text color to be taken from the toolbar_theme attribute, and any other value
     * is used as given. secondaryColor starts equal to the text color and becomes the theme's
     * accent when the theme resolves. The text color then tints the play, pause and stop icons and
     * colors the title and time text.
     */
    private void applyToolbarTheme(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            this.textColor = toolbarTextColor;
        }

        this.secondaryColor = this.textColor;
        // A theme id of 0 means the attribute did not resolve, so secondaryColor keeps the text
        // color.
        int theme = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView playButton = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrent = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves list position and playback state to the activity's private preferences each time it
     * pauses, so setupPlaylistView can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.renbelix.narodnamuzika.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.renbelix.narodnamuzika.R.string.Radio194844_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Null or empty messages are ignored. Otherwise the single lazily created Toast gets the new
     * text and is shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Builds dialog 2, which shows track info from the inflated audio_track_info layout, and
     * dialog 3, an indeterminate "getting track info" progress. Other ids go to the superclass.
     * Both dialogs are filled each time they are shown by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case 2:
            // The inflated view is stored so onPrepareDialog and onSaveInstanceState can reach its
            // fields later.
            this.trackInfoView = LayoutInflater.from(this).inflate(com.renbelix.narodnamuzika.R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(com.renbelix.narodnamuzika.R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps the dialog from being
                            // reopened after the next recreation.
                            Radio194844.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Radio194844.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(com.renbelix.narodnamuzika.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch, drops the pending item and
                    // removes the dialog, so the next request builds a fresh one.
                    if (Radio194844.this.trackInfoTask != null) {
                        Radio194844.this.trackInfoTask.cancel(true);
                        Radio194844.this.trackInfoTask = null;
                        Radio194844.this.pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields, or for dialog 3 starts the metadata fetch for
     * pendingTrackItem. The fetch picks a live-stream, asset or remote task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Fills the views only while the dialog is meant to be showing and the body has
                // been inflated.
                if (this.showingTrackInfo &&
                        this.trackInfoView != null) {

                    TextView textView = null;

                    textView = (TextView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(com.renbelix.narodnamuzika.R.string.track_has_no_title));
                    }

                    View heading = null;
                    View line = null;
                    textView = null;
                    heading = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_heading);
                    line = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_text);
                    // Each optional field shows or hides its heading, divider line and text
                    // together; for example an empty artist hides all three artist views, while a
                    // non-empty album shows all three album views.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_heading);
                    line = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_heading);
                    line = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_heading);
                    line = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, Radio194844.this.trackInfoScrollY);
                                            }
                                        }
                                        );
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The final local copy lets the listeners below refer to the item after the field
                // has been cleared.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // -----------------------------------------------------
                    // live stream metadata
                    // -----------------------------------------------------
                    if (item.type.isLiveStream()) {
                        // A stream that last reported status 0 is not queried again; its own title
                        // and description are shown at once through StreamInfo.empty().
                        if (isNewErrorHtml(item.uri)) {
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    // Status 0 records this uri as failed so the next info request
                                    // skips the network. Any other status clears the record, since
                                    // the stream answered.
                                    if (info.status == 0) {
                                        Radio194844.this.lastBadHtml = item.uri;
                                    }
                                    else {
                                        Radio194844.this.lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            this.pendingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamInfoTask;
                            // The task runs in the background; its listener calls showTrackInfo,
                            // which posts the UI work to the handler.
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            // `StreamInfo.empty()` makes `showTrackInfo` fall back to the item's
                            // own title.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    // -----------------------------------------------------
                    // asset or remote metadata
                    // -----------------------------------------------------
                    else {
                        this.pendingTrackItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are read from the APK, with the playlist's folder prefixed when
                        // set; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String filePath = item.uri;
                                String folder = (this.playlist != null ? this.playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; for example "s1" after a failed
     * "s2" gives true, and "s2" again gives false.
     */
    private boolean isNewErrorHtml(String fromUrl) {
        boolean rv = false;
        rv = (fromUrl != null && !fromUrl.equals(this.lastBadHtml));
        return rv;
    }

    /**
     * Clears the task and pending item at once, then posts the UI work to the handler. It removes
     * dialog 3, fills the trackInfo* fields and shows dialog 2. Without stream data the title is
     * the item's title and the stream text is empty. With data, the song title is added after two
     * line separators, and the stream text lists status, listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // A null info, or the very object returned by StreamInfo.empty() (compared by
                    // reference), selects the title-only form.
                    if (info == null || info == StreamInfo.empty()) {
                        Radio194844.this.trackInfoTitle = item.title;
                        Radio194844.this.trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        // An empty song title leaves only the item title, with no blank lines
                        // added.
                        if (info.getSongTitle().length() > 0) {
                          Radio194844.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                          Radio194844.this.trackInfoTitle = item.title;
                        }
                        
                        StringBuilder sbb = new StringBuilder();
                        String temp;
                        
                        // A non-zero status is reported as online, zero as offline.
                        temp = getString(info.status != 0 ? com.renbelix.narodnamuzika.R.string.metadata_status_online : com.renbelix.narodnamuzika.R.string.metadata_status_offline);
                        sbb.append(temp);
                        sbb.append(newline);
                        
                        temp = getString(com.renbelix.narodnamuzika.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        sbb.append(temp);
                        sbb.append(newline);
                        
                        temp = getString(com.renbelix.narodnamuzika.R.string.metadata_peak_listeners, info.peakListeners);
                        sbb.append(temp);
                        sbb.append(newline);
                        
                        temp = getString(com.renbelix.narodnamuzika.R.string.metadata_max_listeners, info.maxListeners);
                        sbb.append(temp);
                        sbb.append(newline);
                        
                        temp = getString(com.renbelix.narodnamuzika.R.string.metadata_bitrate, info.bitrate);
                        sbb.append(temp);
                        
                        Radio194844.this.trackInfoShoutcast = sbb.toString();
                    }
                    // Artist, album and year are cleared so their views are hidden, while the
                    // description comes from the playlist item.
                    Radio194844.this.trackInfoArtist = "";
                    Radio194844.this.trackInfoAlbum = "";
                    Radio194844.this.trackInfoYear = "";
                    Radio194844.this.trackInfoDescription = item.description;

                    // A new dialog starts at the top of the description, not at the offset saved
                    // for an earlier one.
                    Radio194844.this.trackInfoScrollY = 0;

                    Radio194844.this.showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);

                }
            });
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's reference, and the null checks below
            // cover the case where that reference is empty.
            Radio194844.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio194844.this.serviceBound = true;
            refreshPlayerUi();

            if (Radio194844.this.audioService != null) {
                if (isPlaylistActive()) {
                    // A service already paused on this playlist starts the time blink straight
                    // away, since no STATE_CHANGED broadcast will arrive for it.
                    if (Radio194844.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio194844.this.blinkTimer != null) {
                            Radio194844.this.blinkTimer.start();
                        }
                    }
                }
            }

            if (Radio194844.this.playlist != null && Radio194844.this.audioService != null) {
                Playlist aPlaylist = Radio194844.this.audioService.getPlaylist();

                // When the service has no playlist, this one is handed over without autostart.
                // When the service already holds this playlist, the activity adopts the service's
                // instance so both share one current index and state, and the adapter is pointed
                // at it.
                if (aPlaylist == null ||
                        aPlaylist.size() == 0) {
                    Radio194844.this.audioService.setPlaylist(Radio194844.this.playlist);
                    Radio194844.this.audioService.playerType = 3;
                    Radio194844.this.audioService.setAutoStart(false);
                }
                else {
                    // currently playing
                    if (Radio194844.this.playlist.isSamePlaylist(aPlaylist)) {
                        Radio194844.this.playlist = aPlaylist;
                        Radio194844.this.audioService.playerType = 3;
                        Radio194844.this.audioService.setAutoStart(false);

                        RecyclerView.Adapter adapter = Radio194844.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(Radio194844.this.playlist);
                        }

                    }
                }

                // An explicit track from the launching intent wins over the pending request for
                // track 0, and each is consumed once.
                if (Radio194844.this.autoPlayTrack >= 0) {
                    playTrack(Radio194844.this.autoPlayTrack);
                    Radio194844.this.autoPlayTrack = -1;
                    Radio194844.this.autoPlayPending = false;
                }
                else if (Radio194844.this.autoPlayPending) {
                    playTrack(0);
                    Radio194844.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio194844.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sets audio_cache.dat as the current cache file, then hands the activity-specific
            // cache file name to mergeAndDeleteCache.
            Radio194844.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio194844.this.cacheServiceBound = true;
            Radio194844.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio194844.this.audioCacheService.mergeAndDeleteCache("Radio194844_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio194844.this.cacheServiceBound = false;
            Radio194844.this.cacheListener = null;
        }
    };

    /**
     * True only when the service and a playlist are both present and the service's playlist is the
     * same one by isSamePlaylist. Most UI updates are skipped when this is false, because the
     * service may be playing another screen's list.
     */
    private boolean isPlaylistActive() {
        boolean is = false;

        if (this.audioService != null &&
                this.playlist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSamePlaylist(activePlaylist)) {
                is = true;
            }
        }
        return is;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout));
    }

    /**
     * Does not call super, so the base class's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, the name of its playback
     * state and its current index. A position of -1, meaning no row is fully visible, is saved as
     * 0. commit writes to disk before returning.
     */
    private void savePlaylistState() {
        // save current playlist state
        if (this.layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Sets the playlist's current index first, then, when the adapter has an item there and the
     * service is available, hands the playlist to the service and sends a play intent with the
     * index. Without the service the index moves but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null);
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);

                // Clearing the title view makes refreshPlayerUi write the new track's title.
                startService(playIntent);

                // force refresh of UI
                this.trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind;
                // onServiceConnected then refreshes the UI.
                if (!this.serviceBound) {
                    // didn't have service before
                    this.serviceBinding = true;
                    bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // update media controls
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon when shareVisible is set, and
     * removed otherwise. The refresh item is kept only when needRefresh is set, and progress
     * deferred before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.renbelix.narodnamuzika.R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(com.renbelix.narodnamuzika.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.renbelix.narodnamuzika.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.renbelix.narodnamuzika.R.id.share);
        }

        if (this.needRefresh) {
            MenuItem switchItem = menu.findItem(com.renbelix.narodnamuzika.R.id.refresh);
            this.refreshMenuItem = switchItem;

            if (this.refreshProgressShowing) {
                startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(com.renbelix.narodnamuzika.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items it acts on set handled and return true; all others go to the superclass. The shuffle
     * items change the mode silently and leave handled false, so they reach the superclass as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case com.renbelix.narodnamuzika.R.id.goto_current_track:
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case com.renbelix.narodnamuzika.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case com.renbelix.narodnamuzika.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case com.renbelix.narodnamuzika.R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        // Builds the share text from the service's current track when there is one: its
        // now-playing text unless that equals no_track, plus the item's uri if shareable.
        // Otherwise it uses the playlist's current item through buildListeningText. Empty text
        // falls back to the station name.
        case com.renbelix.narodnamuzika.R.id.share:
            String listeningText = "";
            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                    listeningText = getString(com.renbelix.narodnamuzika.R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(this.playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) {
                listeningText = getString(com.renbelix.narodnamuzika.R.string.listening_to, StationNames.getName(this, this.stationIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);
            handled = true;
            break;

        case com.renbelix.narodnamuzika.R.id.refresh:
            // The scroll position is saved before expanding so setupPlaylistView can restore it
            // when the expanded list arrives.
            savePlaylistState();
            this.startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat items act only when a playlist exists; otherwise they pass to the superclass.
        case com.renbelix.narodnamuzika.R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case com.renbelix.narodnamuzika.R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case com.renbelix.narodnamuzika.R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * For expandable playlists it reads the manager's last status. EXPANDED triggers a fresh
     * expand, and SAVED reloads the file if it is under 86400000 ms (24 hours) old. Other statuses
     * leave the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194844_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager is asked to load the saved JSON only when it is not older than the given age;
     * onCreate passes 0 when restoring a track-info dialog or pending fetch.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.action.LOAD", null, this, Radio194844_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194844_playlist.json");
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(serviceIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.action.SAVE", null, this, Radio194844_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194844_playlist.json");
        Radio194844_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    private SharedPreferences getAppPreferences() {
        // This shared file holds `PLAYLIST_MODE` and `REPEAT_MODE`, unlike the per-activity file
        // used for "listIndex".
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order: stored preference, this playlist's mode, the service's
     * mode, then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);

        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playMode = this.audioService.getShuffleMode();
            }
            else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Key names here must match those read back in onCreate. The scroll offset is captured only
     * while the info dialog is showing, so restoring reads 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo &&
                this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShowing);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, because onStart registers the receivers through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // configure activity title
        setToolbarTitle(com.renbelix.narodnamuzika.R.string.Radio194844_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
        if (musicControls != null) {
             // The controls ViewStub is filled with radio_controls; with NO_ID the inflated view
             // keeps the id from its own layout.
             musicControls.setLayoutResource(com.renbelix.narodnamuzika.R.layout.radio_controls);
             musicControls.setInflatedId(View.NO_ID);
             View inflatedView = musicControls.inflate();
             if (inflatedView == null) {
                 musicControls.setVisibility(View.GONE);
             }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The RecyclerView gets a fixed size and a vertical LinearLayoutManager, and
        // setupPlaylistView attaches the adapter later.
        recyclerView = (RecyclerView) findViewById(com.renbelix.narodnamuzika.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean doLoadList;
        // doLoadList becomes true when the info dialog was showing or a fetch was pending, which
        // makes loadPlaylist below use a max age of 0.
        if (savedInstanceState != null) {
            doLoadList = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = doLoadList;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                doLoadList = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status is written straight to the title view so it shows before the service
            // reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            doLoadList = false;
        }

        Intent intent = getIntent();
        // check for a track to start playing
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is not busy: an expandable list is loaded from its file with a 24-hour or
        // 0 max age, and a plain list is built from the resource arrays and shown at once. If the
        // manager is busy, its result comes as a broadcast, so only the flags are set and progress
        // shows while expanding.
        if (!Radio194844_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.renbelix.narodnamuzika.R.array.Radio194844_track_types, com.renbelix.narodnamuzika.R.array.Radio194844_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // For example, reopening with the info dialog shown gives a max age of 0, while a
                // normal launch accepts a file up to 24 hours old.
                loadPlaylist(!this.showingTrackInfo && !doLoadList ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio194844/radio_playlist_586937_236164_194844";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, com.renbelix.narodnamuzika.R.array.Radio194844_track_files, com.renbelix.narodnamuzika.R.array.Radio194844_track_titles, com.renbelix.narodnamuzika.R.array.Radio194844_track_descriptions, com.renbelix.narodnamuzika.R.array.Radio194844_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlayMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();

                setupPlaylistView();

            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy the flags are recomputed, since no
                // saved state supplied them.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, com.renbelix.narodnamuzika.R.array.Radio194844_track_types, com.renbelix.narodnamuzika.R.array.Radio194844_track_files);
            }
            if (Radio194844_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout));

        // The display rotation is stored before the toolbar colors are applied.
        WindowManager window = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display disp = window.getDefaultDisplay();
        if (disp != null) {
            this.rotation = disp.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme until a palette
        // swatch supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the adapter on first use and only swaps its playlist later, then scrolls to the
     * saved listIndex. With a playlist and service present it honours a pending auto-play, playing
     * only when the service is stopped or paused on a different playlist, so a track already
     * playing here is not restarted.
     */
    private void setupPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.renbelix.narodnamuzika.R.layout.audio_list_row_radio194844));
        }
        else {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null &&
                this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (!this.autoPlayPending) {
                // With no explicit track and no pending request there is nothing to start.
                return;
            }
            else {
                boolean isCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop go to the service. Previous and next use service actions when this playlist
     * is active, or else move the local cursor and redraw. The shuffle and repeat indicators cycle
     * their modes with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            Intent playIntent = null;

            int id = view.getId();
            if (id == com.renbelix.narodnamuzika.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.renbelix.narodnamuzika.R.id.pause) {
                if (this.audioService != null) {
                    playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == com.renbelix.narodnamuzika.R.id.stop) {
                if (this.audioService != null) {
                    playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == com.renbelix.narodnamuzika.R.id.prev) {
                // isPlaylistActive being true guarantees audioService is non-null here.
                if (isPlaylistActive()) {
                    playIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.renbelix.narodnamuzika.R.id.next) {
                if (isPlaylistActive()) {
                    playIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.renbelix.narodnamuzika.R.id.indicator_shuffle) {
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.renbelix.narodnamuzika.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it is read as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.renbelix.narodnamuzika.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.renbelix.narodnamuzika.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.renbelix.narodnamuzika.R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Records the pending type and track, then checks the external storage permission. Without it,
     * the type doubles as the permission request code, so onRequestPermissionsResult can map codes
     * 1, 2 and 3 back to sound types. With permission it sets the sound right away and clears the
     * pending pair.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        boolean have = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!have) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio194844.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio194844.this.pendingRequestCode);
                            break;
                        default:
                            Radio194844.this.pendingRequestCode = -1;
                            Radio194844.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194844.this.pendingRequestCode = -1;
                        Radio194844.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // request permission, and a callback fires with permissions
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        switch(type) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Refuses when external storage is not mounted, when the track is a live stream, or when a
     * ringtone is wanted on a device without telephony. Otherwise it starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. The outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(com.renbelix.narodnamuzika.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else {
            if (this.playlist != null) {
                // An index outside the playlist gives a null item and the "could not get selected
                // item" toast.
                AudioItem audio = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.renbelix.narodnamuzika.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() &&
                                soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audio);
                            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; every caller in this class passes one of the
     * three.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch(soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = com.renbelix.narodnamuzika.R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = com.renbelix.narodnamuzika.R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = com.renbelix.narodnamuzika.R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks up the time view on first use, so it also works before refreshPlayerUi has run.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so saved state and later
        // comparisons see the latest text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Shows the pause button only when playing and this playlist is active in the service;
     * otherwise play is shown. Exactly one of the two is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (isPlaying && isPlaylistActive()) {
            // show pause
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds and shows a message dialog with OK and Cancel buttons and a cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok, positiveListener)
        .setNegativeButton(R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    // brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist loaded) {
        if (this.audioService != null &&
                loaded != null) {
            Playlist aPlaylist = this.audioService.getPlaylist();

            // When the service has no playlist the loaded one is simply handed over below.
            if (aPlaylist != null) {
                Playlist.prepare();
                // When the service's list is not identical to the old one but is the same playlist
                // as the loaded one, the service's current track is carried into the loaded list.
                // A different playlist in the service is left alone and nothing is handed over.
                if (!aPlaylist.isIdentical(this.playlist)) {
                    if (!aPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int trackIndex = aPlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, the
                    // item is searched for in the loaded list, first by item and then by uri. For
                    // example a current item now at position 4 in the loaded list gives index 4.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(aPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem anItem = this.audioService.getCurrentItem();
                        if (anItem != null) {
                            trackIndex = loaded.indexOf(anItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(anItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is copied, so a track missing from the loaded list leaves
                    // its current index unchanged.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the service's playback state so rows draw as playing or
                // paused correctly.
                loaded.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops every broadcast while another playlist is active in the service, since the
            // shared service also reports for other screens.
            String intentString = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(intentString)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws when it is
                // missing or unknown.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                // Stopped resets the seek bar and time to zero, shows play, stops the blink, and
                // blanks the title unless it already reads no_track.
                case Stopped:
                    if (Radio194844.this.seekBar == null) {
                        Radio194844.this.seekBar = (SeekBar) findViewById(com.renbelix.narodnamuzika.R.id.seekbar);
                    }
                    if (Radio194844.this.seekBar != null) {
                        Radio194844.this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (Radio194844.this.blinkTimer != null &&
                            Radio194844.this.currentTimeView != null) {
                        Radio194844.this.blinkTimer.stop();
                        Radio194844.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (Radio194844.this.statusText != null &&
                            !Radio194844.this.statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                          setTrackTitle("");
                    }
                    break;

                // While preparing, the pause button is already shown and the position is reset, so
                // the controls react before audio starts.
                case Preparing:
                    if (Radio194844.this.audioService != null) {
                        setTrackTitle(Radio194844.this.audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (Radio194844.this.blinkTimer != null &&
                            Radio194844.this.currentTimeView != null) {
                        Radio194844.this.blinkTimer.stop();
                        Radio194844.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (Radio194844.this.seekBar != null) {
                        Radio194844.this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    if (Radio194844.this.blinkTimer != null &&
                            Radio194844.this.currentTimeView != null) {
                        Radio194844.this.blinkTimer.stop();
                        Radio194844.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows play and starts the time blink; the Playing and Stopped cases stop
                // it again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (Radio194844.this.blinkTimer != null) {
                        Radio194844.this.blinkTimer.start();
                    }
                    break;
    
                default:
                    break;
                }
                // After any state change the rows are redrawn so each row can show the new state.
                RecyclerView.Adapter adapter = Radio194844.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentString)) {
                if (Radio194844.this.seekBar != null) {
                    int newPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194844.this.seekBar.setProgress(newPosition);
                    String posString = TimeFormatter.format(newPosition);
                    setCurrentTimeText(posString);
                }
                else {
                    int newPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    String posString = TimeFormatter.format(newPosition);
                    setCurrentTimeText(posString);
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentString)) {
                // An empty text becomes no_track. While stopped, a non-empty text is replaced by
                // "" unless the title already reads no_track, so a stopped player shows no stale
                // title.
                String nowPlayingTxt = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlayingTxt == null ||
                        nowPlayingTxt.length() == 0) {
                    nowPlayingTxt = getString(com.renbelix.narodnamuzika.R.string.no_track);
                }
                else {
                    if (Radio194844.this.audioService != null &&
                            Radio194844.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio194844.this.statusText != null &&
                                !Radio194844.this.statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                            nowPlayingTxt = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingTxt);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentString)) {

            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(intentString)) {
                // A service error message replaces the track title; a missing message changes
                // nothing.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist is adopted and shared
     * with the service; NOT_LOADED triggers an expand; an ERROR status of ERROR_EXPANDING stops
     * the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentString = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentString)) {
                // if the audio service is:
                // 1. not null;
                // 2. audio service's playlist is null or equal to ours by media item;
                //   ...then set the playlist in the service to the loaded one.
                boolean setPlaylistInService = (Radio194844.this.audioService != null &&
                        (Radio194844.this.audioService.getPlaylist() == null ||
                        Radio194844.this.audioService.getPlaylist().isSamePlaylist(Radio194844.this.playlist)));
                // A loaded file takes the repeat mode from preferences, OFF when none is stored,
                // and the shuffle mode from getPlayMode.
                String savedRepeat = Radio194844.this.getAppPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode oldRepeatMode = (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);

                Playlist.ShuffleMode oldShuffleMode = Radio194844.this.getPlayMode();

                Playlist loaded = Radio194844_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio194844.this.playlist = loaded;
                    Radio194844.this.playlist.repeatMode = oldRepeatMode;
                    Radio194844.this.playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(Radio194844.this.playlist);
                    setupPlaylistView();
                    // The loaded playlist, now carrying the preference modes, is written back to
                    // its file.
                    savePlaylist();

                    if (setPlaylistInService) {
                        Radio194844.this.audioService.setPlaylist(Radio194844.this.playlist);
                        Radio194844.this.audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    // check if we're paused and change the display based on the action.
                    if (Radio194844.this.audioService != null) {
                        if (isPlaylistActive()) {
                            if (Radio194844.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Radio194844.this.blinkTimer != null) {
                                    Radio194844.this.blinkTimer.start();
                                }
                            }
                        }
                    }

                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentString)) {
                // When the manager could not load a saved playlist, the list is expanded again
                // from resources.
                startPlaylistExpand();
            }
            else if ("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentString)) {
                // if the audio service is:
                // 1. not null;
                // 2. audio service's playlist is null or equal to ours by media item;
                //   ...then set the playlist in the service to the loaded one.
                boolean setPlaylistInService = (Radio194844.this.audioService != null && (Radio194844.this.audioService.getPlaylist() == null || Radio194844.this.audioService.getPlaylist().isSamePlaylist(Radio194844.this.playlist)));
                // An expanded playlist starts with repeat OFF, whatever is stored in preferences.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode oldShuffleMode = Radio194844.this.getPlayMode();

                Playlist loaded = Radio194844_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio194844.this.playlist = loaded;
                    Radio194844.this.playlist.repeatMode = oldRepeatMode;
                    Radio194844.this.playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(Radio194844.this.playlist);
                    setupPlaylistView();

                    if (setPlaylistInService) {
                        Radio194844.this.audioService.setPlaylist(Radio194844.this.playlist);
                        Radio194844.this.audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();

            }
            else if ("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentString)) {

            }
            else if ("com.renbelix.narodnamuzika.Radio194844.PlaylistManager.broadcast.ERROR".equals(intentString)) {
                PlaylistStatus status;
                String statusStr = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, and only
                    // ERROR_EXPANDING has an effect here.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Writes the mode to this playlist, to the service's playlist (which may be the same object),
     * and to the shared PLAYLIST_MODE preference read by getPlayMode. A non-empty message is also
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter, then into this playlist and the shared
     * REPEAT_MODE preference that the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Counts the device as having telephony unless the phone type is PHONE_TYPE_NONE; a null
     * TelephonyManager also counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean has = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            has = true;
        }
        return has;
    }
    
    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite; earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    
    /**
     * Request codes 1, 2 and 3 match the sound types used by setRingtoneWithPermission. A grant
     * sets the sound for the stored track, and the pending pair is cleared whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                     grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the system write-settings screen. If the grant is now present and a
     * request is pending, the flow continues to the storage permission step; otherwise the pending
     * pair is cleared. The superclass also sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 &&
                        this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending request, then asks through a dialog whether to open the system
     * write-settings screen for this package. Returning from it arrives in onActivityResult with
     * code 50, and any other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                    Radio194844.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Radio194844.this.pendingRequestCode = -1;
                    Radio194844.this.pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio194844.this.pendingRequestCode = -1;
                Radio194844.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Menu group ids encode the action and each item id holds the row's playlist position, which
     * onContextItemSelected decodes. Group 6 (track info) is added for a non-null item, and groups
     * 1 to 4 follow the allowed flags, with ringtone also needing telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.renbelix.narodnamuzika.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed &&
                    hasTelephony()) {
                menu.add(1, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The group id picks the action and the item id is the playlist position it applies to; an id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int id = item.getItemId();
        if (id != -1) {
            final int groupId = item.getGroupId();

            switch(groupId) {
            // The sound actions first make sure the app may write system settings, then move on to
            // the storage permission and the actual change.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Shares the chosen item's listening text, or the station name when the text is empty;
            // missing playlist or item gives an error toast instead.
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem anItem = this.playlist.getItem(id);
                        if (anItem != null) {
                            String shareText = buildListeningText(anItem);
                            if (shareText.length() == 0) {
                                shareText = getString(com.renbelix.narodnamuzika.R.string.listening_to,
                                        StationNames.getName(Radio194844.this, Radio194844.this.stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Records the item and shows progress dialog 3; onPrepareDialog then starts the
            // matching metadata task.
            case 6:
                if (this.playlist != null) {
                    // try to get meta data
                    AudioItem aItem = this.playlist.getItem(id);
                    if (aItem != null) {
                        aItem.type.isLiveStream();

                        this.pendingTrackItem = aItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a non-live, downloadable item and plays it when done. The play intent is
            // wrapped in a PendingIntent carrying the track index, player type, playlist id,
            // manager prefix, optional title and a nested pending load intent, so the service can
            // reload the playlist itself. Each PendingIntent gets its own IdGenerator request code
            // so they do not share an identity.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // download the item and start playing it once it is there
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194844_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio194844_PlaylistManager.createLoadIntent(this, "Radio194844_playlist.json");
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // Without a PendingIntent nothing is downloaded, and the event is still
                        // reported as handled.
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues the download without auto-play, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // just play the selected item
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing; other rows are ignored.
            case 16:
                if (this.audioService != null &&
                        this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        // then pause
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;

            // Stops playback under the same condition as pause: the row must be the current track
            // of the active playlist.
            case 17:
                if (this.audioService != null &&
                        this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        // then stop
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;

            // Resets the item's saved progress to 0 in the cache service. If the row is the
            // current track it first stops playback. The list is redrawn when anything changed.
            case 18:
                if (this.audioService != null &&
                        this.playlist != null) {
                    boolean restartSeekBar = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        }
                        restartSeekBar = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        restartSeekBar = true;
                    }

                    if (restartSeekBar) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the item's cached file through the bound service, or with a DELETE intent
            // when the service is unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem aItem = this.playlist.getItem(id);
                    if (aItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(aItem.uri);
                        }
                        else {
                            // else send an intent
                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", aItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service, as there is no intent route
            // here.
            case 13:
                if (this.playlist != null &&
                        this.audioCacheService != null) {
                    AudioItem itemToCancel = this.playlist.getItem(id);
                    if (itemToCancel != null) {
                        this.audioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Builds the text for the listening_to string from the item's title. Artist, album and year
     * are added in parentheses, joined by ", ", and a shareable uri is appended after a space. For
     * example title "Song", no artist, album "B" and year "1990" gives "Song (B, 1990)". A missing
     * title uses the uri alone, and a null item gives an empty subtitle.
     */
    private String buildListeningText(AudioItem aItem) {
        String subTitle = "";
        if (aItem != null) {
            String channelTitle = aItem.title;
            if (channelTitle != null && channelTitle.length() > 0) {
                String itemArtist = aItem.artist;
                String itemAlbum = aItem.album;
                // Despite its name this local holds the item's year field.
                String itemShoutcast = aItem.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasShoutcast = (itemShoutcast != null && itemShoutcast.length() > 0);
                if (hasArtist ||
                        hasAlbum ||
                        hasShoutcast) {
                    channelTitle += " (";
                    if (hasArtist) {
                        channelTitle += itemArtist;
                        if (hasAlbum) {
                            channelTitle += ", " + itemAlbum;
                        }
                        if (hasShoutcast) {
                            channelTitle += ", " + itemShoutcast;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            channelTitle += itemAlbum;
                            if (hasShoutcast) {
                                channelTitle += ", " + itemShoutcast;
                            }
                        }
                        else {
                          if (hasShoutcast) {
                              channelTitle += itemShoutcast;
                          }
                        }
                    }
                    channelTitle += ")";
                }
                subTitle = channelTitle;
                // The uri is added only when the item reports it as shareable, after a single
                // space.
                if (aItem.hasShareableUri()) {
                    if (subTitle.length() > 0) {
                        subTitle += " ";
                    }
                    subTitle += aItem.uri;
                }
            }
            else {
                // fall back to the item's address when it has no title
                String trackUri = aItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    subTitle = aItem.uri;
                }
            }
        }
        return getString(com.renbelix.narodnamuzika.R.string.listening_to, subTitle);
    }

}
