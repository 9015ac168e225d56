/*
 * Shows a playlist of radio and audio items in a RecyclerView with play, pause, stop, previous and
 * next controls. Playback runs through a bound AudioService, while a bound AudioCacheService
 * handles downloads and cached files. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Radio195624_PlaylistManager, which passes results back through its
 * static current-playlist slot and local broadcasts that PlaylistManagerReceiver handles. onStart
 * binds both services and registers three local receivers and onStop undoes all of it, so service
 * calls in between check for null. Long-pressing a row opens a context menu whose group ids choose
 * an action; setting a sound goes through a write-settings and storage permission flow that keeps
 * its state in pendingRequestCode and pendingTrackIndex.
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
 * Serves as the click listener of the control buttons and, being passed three times into
 * PlaylistAdapter by setupAdapter, as the adapter's row-click and context-menu listener. The
 * playlist field is the one list that the adapter, the service hand-off and the menu actions all
 * read. It is replaced whole when the playlist manager reports a load or an expansion.
 */
public class Radio195624 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
        private static boolean enabledByDefault = true;
        /**
         * Static, so one checker serves every instance of the screen; isParentReachable delegates
         * to it.
         */
        private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
        private int toolbarColor;
        private String statusText;
        /**
         * Set from the binder in onServiceConnected and cleared only in onDestroy. Between onStop
         * and the next connection it still holds the earlier reference, and every use checks it
         * for null first.
         */
        private AudioService audioService;
        private AudioServiceReceiver audioServiceReceiver;
        /**
         * Guards bindService and unbindService for the cache connection; set on connect, cleared
         * in onStop and on disconnect.
         */
        private boolean cacheBound;
        private AudioCacheService cacheService;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistManagerReceiver;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Cancelled and dropped in onStop so that its result is not applied to a stopped screen.
         */
        private CacheSyncTask cacheSyncTask;
        private View trackInfoView;
        /**
         * Text and scroll offset shown by the track info dialog (id 2). setTrackInfo fills the
         * strings, onPrepareDialog reads them, and onSaveInstanceState together with onCreate
         * carries them across recreation.
         */
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Item whose info is being fetched while the progress dialog (id 3) is up. Non-null means
         * a fetch is pending. It is saved as the "GettingTrackInfo" parcelable so a recreated
         * screen knows a fetch was in progress.
         */
        AudioItem trackInfoItem;
        TrackInfoTask trackInfoTask;
        /**
         * Uri of the last item whose asset info could not be opened. isNewBadHtml compares against
         * it, and a live stream with this uri skips the stream fetch and shows an empty result.
         * Saved under the "LastBad7Html" key.
         */
        volatile String lastBadHtml;
        /**
         * True when the track resource arrays call for expansion by the playlist manager. In that
         * case onRestart and onStop load, expand or save through the manager, and the refresh
         * action is offered.
         */
        private boolean playlistExpandable;
        /**
         * Request to play track 0 once both the service and the playlist are ready. onCreate
         * resets it, and onServiceConnected or setupAdapter consume it.
         */
        private boolean pendingAutoPlay;
        /**
         * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
         */
        private boolean retainingInstance;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        private MenuItem refreshMenuItem;
        /**
         * refreshInProgress asks for the refresh action to be expanded as soon as the menu item
         * exists. refreshNeeded decides whether the refresh item stays in the menu at all. Both
         * survive recreation through the saved state.
         */
        private boolean refreshInProgress;
        private boolean refreshNeeded;
        /**
         * True while the track info dialog is meant to be visible; cleared by the dialog's OK
         * button or by cancelling it.
         */
        boolean showingTrackInfo;
        private Playlist playlist;
        private CacheLoader cacheLoader;
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        private ImageButton stopButton;
        /**
         * -1 until onCreate resolves the default station. The station's name is the last fallback
         * for share text.
         */
        int stationIndex = -1;
        /**
         * Action code (1 ringtone, 2 notification, 3 alarm) and track index, kept while a
         * permission prompt or the system settings screen is open. -1 in both means nothing is
         * pending.
         */
        private int pendingRequestCode = -1;
        private int pendingTrackIndex = -1;
        /**
         * Read again from PodcastPreferences in each onStart.
         */
        private PlayerType playerMode = PlayerType.STREAM;
        private Toast toast = null;
        /**
         * Starting colour for the control tint; applyThemeColors replaces it once a theme or
         * toolbar accent colour is known.
         */
        private int tintColor = -536870913;
        private int secondaryTintColor = -536870913;
        /**
         * serviceBound is true once the audio connection is up. serviceBinding marks a bind call
         * in flight, so onStart does not bind twice. onStop clears both.
         */
        private boolean serviceBound = false;
        private boolean serviceBinding = false;
        private boolean ringtoneEnabled = false;
        private boolean notificationSoundEnabled = false;
        private boolean alarmSoundEnabled = false;
        private boolean shareEnabled = true;
        private boolean shareMenuVisible = true;
        /**
         * Phase of the blinking time text; the blink runnable flips it on each tick.
         */
        private boolean timeBlinkVisible = false;
        /**
         * Created along with the activity, so posted runnables run on the main thread. Used to
         * move dialog work out of task callbacks and out of onPrepareDialog.
         */
        private final Handler handler = new Handler();
        /**
         * Rotation of the default display, recorded in onCreate.
         */
        private int displayRotation = -1;
        /**
         * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
         * played once the service and the playlist are ready, then reset to -1.
         */
        private int autoPlayTrack = -1;

        /**
         * On connect, reconciles the two playlists. If the service already holds a non-empty
         * playlist that isSamePlaylist with the local one, the local field adopts the service's
         * instance, so its current index and state carry over. If the service holds no playlist or
         * an empty one, the local playlist is handed over. A non-empty but different service
         * playlist is left in place. After that, a pending auto-play request is served.
         */
        private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                        // The binder carries a reference to the service; audioService is checked
                        // for null below before it is used.
                        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                        serviceBound = true;
                        // Updates title, time and buttons only when the service already holds this
                        // screen's playlist, because refreshNowPlaying checks
                        // isServicePlayingPlaylist.
                        refreshNowPlaying();
                        if (audioService != null && isServicePlayingPlaylist()
                                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                                startBlinking();
                        }
                        // Reconciliation needs both playlists. If the local playlist is not loaded
                        // yet, setupAdapter does the auto-play work later instead.
                        if (playlist != null && audioService != null)
                        {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist != null && servicePlaylist.size() != 0)
                                {
                                        if (playlist.isSamePlaylist(servicePlaylist))
                                        {
                                                // The adapter is switched to the same instance so
                                                // the rows show the service's current track.
                                                playlist = servicePlaylist;
                                                audioService.playerType = 3;
                                                audioService.setAutoStart(false);
                                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                if (adapter != null)
                                                {
                                                        adapter.setPlaylist(servicePlaylist);
                                                }
                                        }
                                }
                                else
                                {
                                        audioService.setPlaylist(playlist);
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                }
                                // An explicit track from the launching intent wins over
                                // pendingAutoPlay. Both requests are cleared so a later
                                // reconnection does not start playback again.
                                if (autoPlayTrack >= 0)
                                {
                                        playTrack(autoPlayTrack);
                                        autoPlayTrack = -1;
                                        pendingAutoPlay = false;
                                        return;
                                }
                                if (pendingAutoPlay)
                                {
                                        playTrack(0);
                                        pendingAutoPlay = false;
                                }
                        }
                }

                // Only the flag is cleared and audioService keeps its reference. Code that tests
                // serviceBound sees the loss; null checks on audioService do not.
                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                        serviceBound = false;
                }
        };

        /**
         * On connect, points the cache service at the shared cache file and merges this screen's
         * own cache file into it. On disconnect, drops the cache loader together with the flag.
         */
        private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                        cacheBound = true;
                        // The current file is set before the merge, so the merged entries land in
                        // the shared file.
                        cacheService.setCurrentFile("audio_cache.dat");
                        cacheService.mergeAndDeleteCache("Radio195624_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                        cacheBound = false;
                        cacheLoader = null;
                }
        };

        // Toggles the current time text while playback is paused.
        private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
                @Override
                public final void run()
                {
                        // Each run flips timeBlinkVisible; INVISIBLE keeps the layout's space.
                        if (currentTimeView != null)
                        {
                                if (timeBlinkVisible)
                                {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                        currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                timeBlinkVisible = !timeBlinkVisible;
                        }
                }
        });

        /**
         * Polls the service position once per second while it plays. The runnable reposts itself
         * only when isPlaying is true, so a pause or a stop ends the loop, and refreshNowPlaying
         * removes any queued copy before starting a new one. A position of -1 means none and shows
         * "0:00".
         */
        private Runnable progressRunnable = new Runnable()
        {
                @Override
                public final void run()
                {
                        if (audioService != null)
                        {
                                if (seekBar != null)
                                {
                                        int position = audioService.getPosition();
                                        if (position != -1)
                                        {
                                                seekBar.setProgress(position);
                                                setTimeText(formatTime(position));
                                        }
                                        else
                                        {
                                                // The seek bar is given -1 as well when there is no
                                                // position.
                                                seekBar.setProgress(position);
                                                setTimeText("0:00");
                                        }
                                        // The loop continues only while the service reports
                                        // playing. The return keeps the time-only branch below
                                        // from running too.
                                        if (audioService.isPlaying())
                                        {
                                                seekBar.postDelayed(progressRunnable, 1000L);
                                        }
                                        return;
                                }
                                // Without a cached seek bar, only the time text is updated and the
                                // repost goes through the time view.
                                int position = audioService.getPosition();
                                if (position != -1)
                                {
                                        setTimeText(formatTime(position));
                                }
                                else
                                {
                                        setTimeText("0:00");
                                }
                                if (audioService.isPlaying())
                                {
                                        currentTimeView.postDelayed(progressRunnable, 1000L);
                                }
                        }
                }
        };

        /**
         * Dispatches on the id of the clicked control and ignores a null view. Play, pause and
         * stop reach the service only while audioService is set. Previous and next fall back to
         * moving the local playlist cursor when the service holds a different playlist.
         */
        @Override
        public void onClick(View view)
        {
                if (view != null)
                {
                        switch (view.getId())
                        {
                                case R.id.play:
                                        if (audioService != null)
                                        {
                                                // The service gets the local playlist before the
                                                // play intent, so the index sent with it refers to
                                                // this list. 0 is sent when there is no playlist.
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 3;
                                                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                                audioService.getClass());
                                                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                                startService(playIntent);
                                                getEventName();
                                                getActivityTitleForAnalytics();
                                        }
                                break;

                                case R.id.pause:
                                        if (audioService != null)
                                        {
                                                startService(new Intent(audioService.getPauseAction(), null, this,
                                                                audioService.getClass()));
                                        }
                                break;

                                case R.id.stop:
                                        if (audioService != null)
                                        {
                                                startService(
                                                                new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        }
                                break;

                                case R.id.prev:
                                        // The service steps through its own playlist only when it
                                        // holds this one. Otherwise the local cursor moves and the
                                        // list is redrawn to show the new current row.
                                        if (isServicePlayingPlaylist())
                                        {
                                                startService(new Intent(audioService.getPreviousAction(), null, this,
                                                                audioService.getClass()));
                                        }
                                        else if (playlist != null)
                                        {
                                                playlist.previous();
                                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                if (adapter != null)
                                                {
                                                        adapter.notifyDataSetChanged();
                                                }
                                        }
                                        else
                                        {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                break;

                                case R.id.next:
                                        if (isServicePlayingPlaylist())
                                        {
                                                startService(new Intent(audioService.getNextAction(), null, this,
                                                                audioService.getClass()));
                                        }
                                        else if (playlist != null)
                                        {
                                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                if (adapter != null)
                                                {
                                                        adapter.notifyDataSetChanged();
                                                }
                                        }
                                        else
                                        {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                break;

                                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the
                                // button toggles between the two. setShuffleMode stores the choice
                                // and shows the toast.
                                case R.id.indicator_shuffle:
                                                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                                {
                                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                                }
                                                else
                                                {
                                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                                }
                                break;

                                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                                // playlist the mode counts as OFF, so the first tap selects
                                // ONE_TRACK.
                                case R.id.indicator_repeat:
                                        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                                        break;
                        }
                }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
                // Context menu items carry the track index as their item id and the action as
                // their group id, which is how onCreateItemContextMenu adds them. An id of -1 means no
                // track, and such items go to super.
                int position = item.getItemId();
                // 1 means handled and 0 means not; it is turned into the boolean result at the
                // end. Every group listed below counts as handled, even when its guard stops it
                // from acting.
                int handled = 1;
                if (position != -1)
                {
                        // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound. 4
                        // shares, 6 shows track info, 11 downloads and then plays, 12 queues a
                        // download, 13 cancels one, 14 and 15 play, 16 pauses, 17 stops, 18 resets
                        // saved progress and 19 deletes the cached file. Any other group goes to
                        // super.
                        int selectedGroup = item.getGroupId();
                        switch (selectedGroup)
                        {
                                case 1:
                                        // Writing system sound settings needs the write-settings
                                        // grant on newer platforms. Without it the user is sent to
                                        // the system screen first, and onActivityResult resumes
                                        // from the saved pending pair.
                                        if (ringtoneEnabled)
                                        {
                                                if (canWriteSettings())
                                                {
                                                        setRingtoneOrSound(1, position);
                                                }
                                                else
                                                {
                                                        requestWriteSettingsPermission(1, position);
                                                }
                                        }
                                break;

                                case 2:
                                        if (notificationSoundEnabled)
                                        {
                                                if (canWriteSettings())
                                                {
                                                        setRingtoneOrSound(2, position);
                                                }
                                                else
                                                {
                                                        requestWriteSettingsPermission(2, position);
                                                }
                                        }
                                break;

                                case 3:
                                        if (alarmSoundEnabled)
                                        {
                                                if (canWriteSettings())
                                                {
                                                        setRingtoneOrSound(3, position);
                                                }
                                                else
                                                {
                                                        requestWriteSettingsPermission(3, position);
                                                }
                                        }
                                break;

                                case 4:
                                        if (shareEnabled)
                                        {
                                                // 0 means no error. A toast is shown only for a
                                                // positive resource id, and only when no intent was
                                                // built.
                                                int errorResId = 0;
                                                Intent shareIntent = null;
                                                if (playlist != null)
                                                {
                                                        AudioItem itemToShare = playlist.getItem(position);
                                                        if (itemToShare != null)
                                                        {
                                                                // Falls back to the station name when the item gives
                                                                // no text.
                                                                String status = nowPlayingText(itemToShare);
                                                                if (status.length() == 0)
                                                                        status = getString(R.string.listening_to,
                                                                                        StationNames.getName(this, stationIndex));
                                                                shareIntent = new Intent("android.intent.action.SEND");
                                                                shareIntent.setType("text/plain");
                                                                shareIntent.putExtra("android.intent.extra.TEXT", status);
                                                        }
                                                        else
                                                        {
                                                                errorResId = R.string.error_could_not_get_selected_item;
                                                        }
                                                }
                                                else
                                                {
                                                        errorResId = R.string.error_no_playlist;
                                                }
                                                if (shareIntent != null)
                                                {
                                                        startActivity(shareIntent);
                                                }
                                                else if (errorResId > 0)
                                                {
                                                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                                                }
                                        }
                                break;

                                // Storing the item and showing the progress dialog is enough,
                                // because onPrepareDialog for id 3 starts the matching info task.
                                case 6:
                                        if (playlist != null)
                                        {
                                                AudioItem selectedItem = playlist.getItem(position);
                                                if (selectedItem != null)
                                                {
                                                        selectedItem.type.isLiveStream();
                                                        trackInfoItem = selectedItem;
                                                        showDialog(3);
                                                }
                                        }
                                break;

                                case 11:
                                        if (playlist != null)
                                        {
                                                AudioItem itemToCache = playlist.getItem(position);
                                                if (itemToCache != null)
                                                {
                                                        // Only downloadable items that are not live streams
                                                        // are cached; anything else is ignored without a
                                                        // message.
                                                        if (itemToCache.isDownloadable() && !itemToCache.type.isLiveStream())
                                                        {
                                                                // A play intent for this track is wrapped in a
                                                                // PendingIntent so the cache service can start
                                                                // playback when the download ends. Each
                                                                // PendingIntent gets its own request code from
                                                                // IdGenerator, because PendingIntents that differ
                                                                // only in their extras would otherwise match an
                                                                // existing one.
                                                                int requestCode = IdGenerator.next();
                                                                Playlist itemPlaylist = playlist;
                                                                String itemTitle = itemToCache.title;
                                                                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                                                                AudioService.class);
                                                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                                                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                                                if (itemPlaylist != null)
                                                                {
                                                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                                                                        itemPlaylist.id);
                                                                }
                                                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                                                                Radio195624_PlaylistManager.getPrefix());
                                                                if (itemTitle != null && !itemTitle.isEmpty())
                                                                {
                                                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                                                                }
                                                                // A second PendingIntent, which reloads this
                                                                // screen's playlist file, is sent along with the
                                                                // play request.
                                                                Intent loadIntent = Radio195624_PlaylistManager.createLoadIntent(this,
                                                                                "Radio195624_playlist.json");
                                                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                                                                loadIntent, 0);
                                                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                                                                loadPendingIntent);
                                                                PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                                                if (intent != null)
                                                                {
                                                                        // A bound cache service is called directly.
                                                                        // Otherwise the same request goes as a DOWNLOAD
                                                                        // intent that starts the service, with AUTOPLAY true
                                                                        // and the play PendingIntent attached.
                                                                        if (cacheService != null)
                                                                        {
                                                                                cacheService.download(itemToCache.uri, false, true, intent);
                                                                        }
                                                                        else
                                                                        {
                                                                                Intent serviceIntent = new Intent(
                                                                                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                                                                getApplicationContext(), AudioCacheService.class);
                                                                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", itemToCache.uri);
                                                                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                                                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", intent);
                                                                                startService(serviceIntent);
                                                                        }
                                                                        getEventName();
                                                                        getActivityTitleForAnalytics();
                                                                }
                                                                else
                                                                {
                                                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                                                        .show();
                                                                }
                                                        }
                                                }
                                        }
                                break;

                                // Queues the download without autoplay, using the same eligibility
                                // test as group 11.
                                case 12:
                                        if (playlist != null)
                                        {
                                                AudioItem itemToCache = playlist.getItem(position);
                                                if (itemToCache != null)
                                                {
                                                        if (itemToCache.isDownloadable() && !itemToCache.type.isLiveStream())
                                                        {
                                                                if (cacheService != null)
                                                                {
                                                                        cacheService.enqueueDownload(itemToCache.uri);
                                                                }
                                                                else
                                                                {
                                                                        Intent serviceIntent = new Intent(
                                                                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                                                        getApplicationContext(), AudioCacheService.class);
                                                                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", itemToCache.uri);
                                                                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                                                        startService(serviceIntent);
                                                                }
                                                        }
                                                }
                                        }
                                break;

                                // Cancelling needs a bound cache service; unlike download and
                                // delete, there is no intent path here.
                                case 13:
                                        if (playlist != null)
                                        {
                                                if (cacheService != null)
                                                {
                                                        AudioItem itemToCache = playlist.getItem(position);
                                                        if (itemToCache != null)
                                                        {
                                                                cacheService.cancelDownload(itemToCache.uri);
                                                        }
                                                }
                                        }
                                break;

                                // Both groups play the row at the given position.
                                case 14:
                                case 15:
                                        playTrack(position);
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                break;

                                // Pause and stop act only when the service holds this playlist and
                                // the row is playable. The intents carry no index, so they act on
                                // whatever the service is playing.
                                case 16:
                                        if (audioService != null && playlist != null)
                                        {
                                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                                                && playlist.isPlayable(position))
                                                {
                                                        audioService.playerType = 3;
                                                        audioService.setAutoStart(false);
                                                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                                        startService(intent);
                                                }
                                        }
                                break;

                                case 17:
                                        if (audioService != null && playlist != null)
                                        {
                                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                                                && playlist.isPlayable(position))
                                                {
                                                        audioService.playerType = 3;
                                                        audioService.setAutoStart(false);
                                                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                                        startService(intent);
                                                }
                                        }
                                break;

                                // When the service plays this playlist and the row is playable,
                                // playback stops and the saved progress for the row's uri is set
                                // to 0. With another playlist, only the progress is reset. The
                                // list is redrawn whenever something changed.
                                case 18:
                                        if (audioService != null && playlist != null)
                                        {
                                                boolean needsUpdate = false;
                                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                                                && playlist.isPlayable(position))
                                                {
                                                        audioService.playerType = 3;
                                                        audioService.setAutoStart(false);
                                                        audioService.stopPlayback();
                                                        if (cacheService != null)
                                                        {
                                                                cacheService.setProgress(playlist.getUri(position), 0);
                                                        }
                                                        needsUpdate = true;
                                                } else if (cacheService != null)
                                                {
                                                        cacheService.setProgress(playlist.getUri(position), 0);
                                                        needsUpdate = true;
                                                }
                                                if (needsUpdate)
                                                {
                                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                        if (adapter != null)
                                                        {
                                                                adapter.notifyDataSetChanged();
                                                        }
                                                }
                                        }
                                break;

                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent starts the service with the item's uri.
                                case 19:
                                        if (playlist != null)
                                        {
                                                AudioItem itemToUnCache = playlist.getItem(position);
                                                if (itemToUnCache != null)
                                                {
                                                        if (cacheService != null)
                                                        {
                                                                cacheService.deleteCachedFile(itemToUnCache.uri);
                                                        }
                                                        else
                                                        {
                                                                Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                                                                getApplicationContext(), AudioCacheService.class);
                                                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", itemToUnCache.uri);
                                                                startService(serviceIntent);
                                                        }
                                                }
                                        }
                                break;

                                default:
                                        handled = super.onContextItemSelected(item) ? 1 : 0;
                                break;
                        }
                }
                else
                {
                        handled = super.onContextItemSelected(item) ? 1 : 0;
                }
                return handled != 0 ? true : false;
        }

        /**
         * Builds the screen in a fixed order. The controls and the list come first, then state is
         * restored from the bundle, then the playlist is requested from the manager or built from
         * resources, and last come ads, the volume stream and theme colours. Playback is not
         * touched here; the service connection and setupAdapter handle that.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
                setToolbarTitle(R.string.Radio195624_activity_title);
                // The control strip is inflated into the stub, which is hidden if inflation yields
                // no view.
                ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
                if (viewStub != null)
                {
                        viewStub.setLayoutResource(R.layout.radio_controls);
                        // With View.NO_ID the inflated layout keeps its own id. If inflation yields
                        // nothing, the stub is hidden.
                        viewStub.setInflatedId(View.NO_ID);
                        if (viewStub.inflate() == null)
                        {
                                viewStub.setVisibility(View.GONE);
                        }
                }
                // Buttons are looked up only when not already cached, and wired to onClick only
                // when the layout has them.
                if (playButton == null)
                {
                        playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null)
                {
                        playButton.setOnClickListener(this);
                }
                if (pauseButton == null)
                {
                        pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null)
                {
                        pauseButton.setOnClickListener(this);
                }
                if (stopButton == null)
                {
                        stopButton = (ImageButton) findViewById(R.id.stop);
                }
                if (stopButton != null)
                {
                        stopButton.setOnClickListener(this);
                }
                // The list view is used without a null check here and in later handlers, so the
                // layout set by setContentView must contain it.
                recyclerView = (RecyclerView) findViewById(R.id.recycler);
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                // -1 means no station index has been resolved yet.
                if (stationIndex == -1)
                {
                        stationIndex = StationNames.getDefaultIndex(this);
                }
                // True when the saved state shows a track info dialog or a pending info fetch. It
                // switches the playlist load below from a one-day maximum age to 0.
                boolean activityStarted;
                if (savedInstanceState != null)
                {
                        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                        activityStarted = showingTrackInfo;
                        // These keys must match the ones written in onSaveInstanceState, including
                        // the "LastBad7Html" spelling.
                        lastBadHtml = savedInstanceState.getString("LastBad7Html");
                        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                        if (trackInfoItem != null)
                        {
                                activityStarted = true;
                        }
                        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                        statusText = savedInstanceState.getString("StatusText");
                        if (statusText != null)
                        {
                                setTrackTitle(statusText);
                        }
                        refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
                        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }
                else
                {
                        activityStarted = false;
                }
                // The auto-play track is read only on a fresh start, so recreating the screen
                // after rotation does not start the track again.
                Intent intent = this.getIntent();
                if (intent != null && savedInstanceState == null)
                {
                        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                        intent.getBooleanExtra("fromNotification", false);
                }
                pendingAutoPlay = false;
                // When the manager is not already busy, an expandable playlist is loaded from its
                // file, and a plain one is built at once from the resource arrays and shown. When
                // the manager is busy, its result arrives later as a broadcast, and only the
                // expandability flag and the spinner are set up here.
                if (!Radio195624_PlaylistManager.isLoadingOrExpanding(this))
                {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Radio195624_track_types,
                                        R.array.Radio195624_track_files);
                        if (playlistExpandable)
                        {
                                refreshNeeded = true;
                                // 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead
                                // when a dialog is being restored.
                                loadPlaylist(!showingTrackInfo && !activityStarted ? 86400000L : 0L);
                        } else {
                                // The builder gets the folder path, the four resource arrays,
                                // automatic expansion, the stored shuffle mode, repeat OFF and
                                // this class name as owner. refreshPlaylist uses the same settings
                                // without the arrays.
                                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                                builder.path = "Radio195624/radio_playlist_586937_236164_195624";
                                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                                R.array.Radio195624_track_files, R.array.Radio195624_track_titles,
                                                R.array.Radio195624_track_descriptions, R.array.Radio195624_track_types);
                                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                                resourceBuilder.shuffleMode = getPlaylistMode();
                                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                                resourceBuilder.ownerClassName = getClass().getName();
                                playlist = resourceBuilder.build();
                                setupAdapter();
                        }
                }
                else
                {
                        // On recreation, playlistExpandable and refreshNeeded come from the
                        // bundle, so they are recomputed only on a fresh start.
                        if (savedInstanceState == null)
                        {
                                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195624_track_types,
                                                R.array.Radio195624_track_files);
                                refreshNeeded = playlistExpandable;
                        }
                        if (Radio195624_PlaylistManager.isExpanding(this))
                        {
                                showRefreshAction();
                        }
                }
                // The hardware volume keys change media volume on this screen.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
                // "window" is the value of Context.WINDOW_SERVICE.
                WindowManager wm = (WindowManager) getSystemService("window");
                Display dp = wm.getDefaultDisplay();
                if (dp != null)
                {
                        displayRotation = dp.getRotation();
                }
                // -1 tells applyThemeColors to take the text colour of the toolbar theme.
                applyThemeColors(-1);
        }

        /**
         * Managed dialogs: id 2 shows track info and id 3 is the spinner shown while that info is
         * fetched. The view of dialog 2 is kept in trackInfoView because onPrepareDialog fills it
         * before every showing.
         */
        @Override
        protected Dialog onCreateDialog(int id)
        {
                switch (id)
                {
                        case 2:
                                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                                // Clearing the flag keeps a recreated screen from
                                                                // bringing the dialog back.
                                                                showingTrackInfo = false;
                                                        }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public final void onCancel(DialogInterface dialog) {
                                                                showingTrackInfo = false;
                                                        }
                                                }).create();

                        case 3:
                                ProgressDialog dlg = new ProgressDialog(this);
                                dlg.setMessage(getString(R.string.getting_track_info));
                                dlg.setIndeterminate(true);
                                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                                // Cancelling stops the task and removes the dialog,
                                                // so the next showDialog(3) builds a fresh one.
                                                // Nothing happens when no task is running.
                                                if (trackInfoTask != null)
                                                {
                                                        trackInfoTask.cancel(true);
                                                        trackInfoTask = null;
                                                        trackInfoItem = null;
                                                        removeDialog(3);
                                                }
                                        }
                                });
                                return dlg;
                }
                return super.onCreateDialog(id);
        }

        /**
         * The share item is pinned to the action bar or removed, and the refresh item is kept only
         * when refreshNeeded is set. A refresh that started before the menu existed is shown now
         * through refreshInProgress.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                MenuInflater inflater = this.getMenuInflater();
                inflater.inflate(R.menu.radio_list_options_menu, menu);
                if (shareMenuVisible)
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
                } else {
                        menu.removeItem(R.id.share);
                }
                if (refreshNeeded)
                {
                        // showRefreshAction clears refreshInProgress once it can expand the item.
                        this.refreshMenuItem = menu.findItem(R.id.refresh);
                        if (refreshInProgress)
                        {
                                showRefreshAction();
                        }
                } else {
                        this.refreshMenuItem = null;
                        menu.removeItem(R.id.refresh);
                }
                return super.onCreateOptionsMenu(inflater, menu, false);
        }

        /**
         * Loads the content ad again when the base class reports a delayed ad load.
         */
        @Override
        public void onDelayedAdLoad()
        {
                super.onDelayedAdLoad();
                AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        /**
         * A running info task is cancelled so that its callback does not post dialog work to a
         * destroyed screen.
         */
        @Override
        protected void onDestroy()
        {
                if (trackInfoTask != null)
                {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                }
                trackInfoItem = null;
                audioService = null;
                super.onDestroy();
        }

        /**
         * Returns true for items handled here. Items left marked as not handled go to super,
         * including both shuffle options, which are applied here first.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                boolean handled = true;
                switch (item.getItemId())
                {
                        case R.id.shuffle_mode_off:
                        {
                                handled = false;
                                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                setShuffleMode(shuffleMode, null);
                                break;
                        }
                        case R.id.shuffle_mode_on:
                        {
                                handled = false;
                                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                setShuffleMode(shuffleMode, null);
                                break;
                        }
                        case R.id.repeat_mode_off:
                                if (playlist != null)
                                {
                                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                                }
                                else
                                {
                                        handled = false;
                                }
                                break;

                        case R.id.repeat_mode_all:
                                if (playlist != null)
                                {
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                }
                                else
                                {
                                        handled = false;
                                }
                                break;

                        case R.id.repeat_mode_single:
                                if (playlist != null)
                                {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                }
                                else
                                {
                                        handled = false;
                                }
                                break;

                        // This item only shows a toast.
                        case R.id.goto_current_track:
                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                break;

                        case R.id.stop:
                                if (audioService != null)
                                {
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                }
                                break;

                        // The scroll position and playback state are stored before the manager
                        // rebuilds the list.
                        case R.id.refresh:
                                savePlaylistState();
                                refreshPlaylist();
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;

                        // When the service has a current track, the share text is the listening_to
                        // string with the now-playing text, unless that text is the no-track
                        // placeholder. The item's uri follows when it is shareable: text "T" and
                        // uri "u" give the listening_to text for "T", a space, then "u". Without a
                        // service track the local current item is used, and the station name is
                        // the last fallback.
                        case R.id.share:
                        {
                                String status = "";
                                if (audioService != null && audioService.hasCurrentTrack())
                                {
                                        String trackTitle = audioService.getNowPlayingText();
                                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                                        {
                                                status = getString(R.string.listening_to, trackTitle);
                                        }
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null && currentTrack.hasShareableUri())
                                        {
                                                if (status.length() > 0)
                                                {
                                                        status = status + " ";
                                                }
                                                status = status + currentTrack.uri;
                                        }
                                }
                                else if (playlist != null && playlist.getCurrentIndex() != -1)
                                {
                                        status = nowPlayingText(playlist.getCurrentItem());
                                }
                                if (status.length() == 0)
                                {
                                        status = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", status);
                                startActivity(shareIntent);
                                break;
                        }
                        default:
                                handled = false;
                }
                // Items not handled here end with super's answer.
                if (!handled)
                {
                        if (super.onOptionsItemSelected(item))
                        {
                                return true;
                        }
                        return false;
                }
                return true;
        }

        /**
         * Saving on every pause keeps the scroll row that setupAdapter restores, along with the
         * player state and the current track.
         */
        @Override
        protected void onPause()
        {
                super.onPause();
                savePlaylistState();
                retainingInstance = false;
        }

        /**
         * For id 2, fills the track info view from the trackInfo fields; for id 3, starts the info
         * task that matches the item type. The platform calls this before each showing.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
                super.onPrepareDialog(id, dialog);
                switch (id)
                {
                        case 2:
                                // If the dialog is not meant to be showing or the view is missing,
                                // the dialog keeps its previous content.
                                if (!showingTrackInfo || trackInfoView == null)
                                {
                                        return;
                                }
                                // An empty or missing title shows the no-title string, so the
                                // title row is never blank.
                                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                                if (title != null)
                                {
                                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        {
                                                title.setText(trackInfoTitle);
                                        }
                                        else
                                        {
                                                title.setText(getString(R.string.track_has_no_title));
                                        }
                                }
                                View heading = trackInfoView.findViewById(R.id.artist_heading);
                                View itemLayout = trackInfoView.findViewById(R.id.artist_line);
                                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                // Each optional section (artist, album, year, stream info and
                                // description) has a heading, a line and a text. All three are
                                // shown together or hidden together when the value is empty.
                                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                                {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (text != null)
                                        {
                                                text.setText(trackInfoArtist);
                                                text.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.GONE);
                                        }
                                        if (text != null)
                                        {
                                                text.setVisibility(View.GONE);
                                        }
                                }
                                heading = trackInfoView.findViewById(R.id.album_heading);
                                itemLayout = trackInfoView.findViewById(R.id.album_line);
                                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                                {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (text != null)
                                        {
                                                text.setText(trackInfoAlbum);
                                                text.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.GONE);
                                        }
                                        if (text != null)
                                        {
                                                text.setVisibility(View.GONE);
                                        }
                                }
                                heading = trackInfoView.findViewById(R.id.year_heading);
                                itemLayout = trackInfoView.findViewById(R.id.year_line);
                                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                                if (trackInfoYear != null && trackInfoYear.length() > 0)
                                {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (text != null)
                                        {
                                                text.setText(trackInfoYear);
                                                text.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.GONE);
                                        }
                                        if (text != null)
                                        {
                                                text.setVisibility(View.GONE);
                                        }
                                }
                                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                                itemLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                                {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (text != null)
                                        {
                                                text.setText(trackInfoShoutcast);
                                                text.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.GONE);
                                        }
                                        if (text != null)
                                        {
                                                text.setVisibility(View.GONE);
                                        }
                                }
                                heading = trackInfoView.findViewById(R.id.description_heading);
                                itemLayout = trackInfoView.findViewById(R.id.description_line);
                                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                                {
                                        if (heading != null)
                                        {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (itemLayout != null)
                                        {
                                                itemLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (text != null)
                                        {
                                                text.setText(trackInfoDescription);
                                                text.setVisibility(View.VISIBLE);
                                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                                // The saved scroll offset is applied in a posted
                                                // runnable so that it runs after layout, when the
                                                // scroll range is known. This happens only when a
                                                // description is shown.
                                                if (scrollView != null)
                                                {
                                                        scrollView.post(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                                }
                                                        });
                                                }
                                        }
                                        // Returns here so the hiding steps below run only for an
                                        // empty description.
                                        return;
                                }
                                if (heading != null)
                                {
                                        heading.setVisibility(View.GONE);
                                }
                                if (itemLayout != null)
                                {
                                        itemLayout.setVisibility(View.GONE);
                                }
                                if (text != null)
                                {
                                        text.setVisibility(View.GONE);
                                }
                                return;

                        // Live streams use StreamInfoTask unless their uri is lastBadHtml, in
                        // which case an empty result is shown at once. Assets use AssetInfoTask on
                        // a descriptor from the app's assets, and any other item uses
                        // RemoteInfoTask. Every path ends in showTrackInfo.
                        case 3:
                                if (trackInfoItem != null)
                                {
                                        final AudioItem item = trackInfoItem;
                                        if (item.type.isLiveStream())
                                        {
                                                if (isNewBadHtml(item.uri))
                                                {
                                                        trackInfoItem = item;
                                                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                                                @Override
                                                                public void onTrackInfo(StreamInfo info) {
                                                                        showTrackInfo(item, info);
                                                                }
                                                        };
                                                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                                                        trackInfoTask = streamTask;
                                                        streamTask.execute(new String[] { item.uri });
                                                }
                                                else
                                                {
                                                        showTrackInfo(item, StreamInfo.empty());
                                                }
                                        }
                                        else
                                        {
                                                trackInfoItem = item;
                                                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                                        @Override
                                                        public void onTrackInfo(StreamInfo info) {
                                                                showTrackInfo(item, info);
                                                        }
                                                };
                                                if (item.isAsset())
                                                {
                                                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                                                        trackInfoTask = assetTask;
                                                        try
                                                        {
                                                                String url = item.uri;
                                                                String path = playlist != null ? playlist.folder : null;
                                                                // The playlist folder is put in front of the asset
                                                                // name, so folder "f" and uri "a.mp3" open
                                                                // "f/a.mp3". An empty or missing folder leaves the
                                                                // name unchanged.
                                                                if (path != null && !"".equals(path))
                                                                {
                                                                        url = path + "/" + url;
                                                                }
                                                                AssetFileDescriptor afd = getAssets().openFd(url);
                                                                assetTask.execute(new AssetFileDescriptor[] { afd });
                                                        }
                                                        catch (IOException e)
                                                        {
                                                                // If the open fails, the pending fetch is cleared,
                                                                // the uri is recorded as lastBadHtml and the dialog
                                                                // shows an empty result. This is posted so it runs
                                                                // after this prepare call.
                                                                e.printStackTrace();
                                                                trackInfoTask = null;
                                                                trackInfoItem = null;
                                                                if (handler != null)
                                                                {
                                                                        handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                        lastBadHtml = item.uri;
                                                                                        showTrackInfo(item, StreamInfo.empty());
                                                                                }
                                                                        });
                                                                }
                                                        }
                                                }
                                                else
                                                {
                                                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                                                        trackInfoTask = remoteTask;
                                                        remoteTask.execute(new String[] { item.uri });
                                                }
                                        }
                                }
                                else
                                {
                                        // With no item to fetch, the spinner is removed in a
                                        // posted step, after the current showing completes.
                                        if (handler != null)
                                        {
                                                handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                removeDialog(3);
                                                        }
                                                });
                                        }
                                }
                                break;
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
                // Request codes 1 to 3 come from setRingtoneOrSound. They map to the
                // RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm). grantResults
                // can be empty if the request was interrupted.
                // The pending pair is cleared whatever the outcome.
                switch (requestCode)
                {
                        case 1:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                {
                                        setRingtone(pendingTrackIndex, 1);
                                }
                                break;

                        case 2:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                {
                                        setRingtone(pendingTrackIndex, 2);
                                }
                                break;

                        case 3:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                {
                                        setRingtone(pendingTrackIndex, 4);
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
         * Request code 50 returns from the system write-settings screen opened by
         * requestWriteSettingsPermission. If the grant now exists, the saved pending pair is
         * replayed through setRingtoneOrSound, which may still ask for storage permission;
         * otherwise the pair is dropped. super always runs.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                if (requestCode == 50)
                {
                        if (canWriteSettings())
                        {
                                // The replay needs both halves of the pending pair; -1 in either
                                // means the request was already cleared.
                                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                                {
                                        setRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                                }
                        }
                        else
                        {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                }
                super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * On restart only an expandable playlist is refreshed. An EXPANDED status triggers a new
         * expansion and SAVED a load with a one-day maximum age; any other status leaves the list
         * as it is.
         */
        @Override
        protected void onRestart()
        {
                super.onRestart();
                if (playlistExpandable)
                {
                        AdManager.refresh();
                        PlaylistStatus status = Radio195624_PlaylistManager.readStatus(this);
                        if (status == PlaylistStatus.EXPANDED)
                        {
                                refreshPlaylist();
                                return;
                        }
                        if (status == PlaylistStatus.SAVED)
                        {
                                loadPlaylist(86400000L);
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

        /**
         * Marks that the instance is being kept across a configuration change.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance()
        {
                retainingInstance = true;
                return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Writes the keys that onCreate reads back. The scroll offset is captured only while the
         * info dialog is showing; otherwise it is not stored and onCreate falls back to 0.
         */
        @Override
        public void onSaveInstanceState(Bundle outState)
        {
                super.onSaveInstanceState(outState);
                if (trackInfoItem != null)
                {
                        outState.putParcelable("GettingTrackInfo", trackInfoItem);
                }
                outState.putString("LastBad7Html", lastBadHtml);
                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
                if (showingTrackInfo && trackInfoView != null)
                {
                        View scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                                trackInfoScrollY = scrollView.getScrollY();
                                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                        }
                }
                outState.putString("TrackInfoTitle", this.trackInfoTitle);
                outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
                outState.putString("TrackInfoArtist", this.trackInfoArtist);
                outState.putString("TrackInfoYear", this.trackInfoYear);
                outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
                outState.putString("TrackInfoDescription", this.trackInfoDescription);
                outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
                outState.putBoolean("NeedRefreshAction", refreshNeeded);
                outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
                outState.putString("StatusText", statusText);
        }

        /**
         * Binds the audio and cache services and registers the three local receivers, each only if
         * not already done. The null and flag checks keep a repeated call from binding or
         * registering twice. onStop releases everything in the same order.
         */
        @Override
        protected void onStart()
        {
                super.onStart();
                playerMode = PodcastPreferences.getPlayerType(this);
                // serviceBinding stops a second bindService while the first connection is still
                // pending; both flags are reset in onStop.
                if (!serviceBound && !serviceBinding)
                {
                        serviceBinding = true;
                        Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
                        // 3 is the player type this screen sets on every request and on
                        // audioService.playerType.
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                if (!cacheBound)
                {
                        bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
                }
                // Receivers are registered with LocalBroadcastManager, so only broadcasts sent
                // inside the app through the same manager reach them.
                if (audioServiceReceiver == null)
                {
                        IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
                        intentFilter.addCategory("android.intent.category.DEFAULT");
                        audioServiceReceiver = new AudioServiceReceiver();
                        if (audioServiceReceiver != null)
                        {
                                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
                        }
                }
                if (setRingtoneReceiver == null)
                {
                        IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
                        intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
                        intentFilter.addCategory("android.intent.category.DEFAULT");
                        setRingtoneReceiver = new SetRingtoneReceiver();
                        if (setRingtoneReceiver != null)
                        {
                                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
                        }
                }
                if (playlistManagerReceiver == null)
                {
                        IntentFilter intentFilter = new IntentFilter(
                                        "com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.ERROR");
                        intentFilter.addCategory("android.intent.category.DEFAULT");
                        playlistManagerReceiver = new PlaylistManagerReceiver();
                        if (playlistManagerReceiver != null)
                        {
                                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
                        }
                }
                // audioService is not cleared in onStop, so on a restart this call uses the
                // reference kept from the earlier binding until the new connection arrives.
                refreshNowPlaying();
        }

        /**
         * Saves an expandable playlist unless the manager is already saving or expanding. It then
         * cancels the sync task, unbinds both services, unregisters the receivers, and stops the
         * position polling and the blinking.
         */
        @Override
        protected void onStop()
        {
                super.onStop();
                if (playlistExpandable && !Radio195624_PlaylistManager.isSavingOrExpanding(this))
                {
                        savePlaylist();
                }
                if (cacheSyncTask != null)
                {
                        cacheSyncTask.cancel(true);
                        cacheSyncTask = null;
                }
                // serviceBinding is cleared together with serviceBound, so the next onStart binds
                // again.
                if (serviceBound)
                {
                        unbindService(audioServiceConnection);
                        serviceBound = false;
                        serviceBinding = false;
                }
                if (cacheBound)
                {
                        unbindService(cacheServiceConnection);
                        cacheBound = false;
                }
                if (audioServiceReceiver != null)
                {
                        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
                        audioServiceReceiver = null;
                }
                if (setRingtoneReceiver != null)
                {
                        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
                        setRingtoneReceiver = null;
                }
                if (playlistManagerReceiver != null)
                {
                        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
                        playlistManagerReceiver = null;
                }
                // Removing the queued progress runnable stops the one-second polling while the
                // screen is hidden.
                if (currentTimeView != null)
                {
                        currentTimeView.removeCallbacks(progressRunnable);
                }
                // Dropping the cached title view makes refreshNowPlaying write the title again on
                // the next start, because it sets the title only when this view is null. The seek
                // bar is looked up again by resetProgress.
                trackTitleView = null;
                seekBar = null;
                stopBlinking();
                hideRefreshAction();
        }

        /**
         * A toolbar colour of -1 means none and leaves the control strip background unchanged. The
         * accent colour is applied to the controls either way.
         */
        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int themeAccentColor)
        {
                if (toolbarColor != -1)
                {
                        this.toolbarColor = toolbarColor;
                        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
                        if (layout != null)
                        {
                                layout.setBackgroundColor(this.toolbarColor);
                        }
                }
                applyThemeColors(themeAccentColor);
        }

        @Override
        protected void onUserLeaveHint()
        {
        }

        /**
         * Negative positions, such as -1 for no position, are ignored.
         */
        @Override
        public final void onItemClick(int pos)
        {
                if (pos < 0)
                {
                        return;
                }
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
                return getString(R.string.Radio195624_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
                return "Radio";
        }

        /**
         * The names of the parent activity classes come from a resource array.
         */
        @Override
        public String[] getParentClassNamesArray()
        {
                return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
                return false;
        }

        @Override
        protected void setContentView()
        {
                setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isDetailActivity()
        {
                return false;
        }

        @Override
        protected boolean isToolbarEnabled()
        {
                return true;
        }

        @Override
        protected boolean isParentReachable()
        {
                return activityHelper.isReachable(this, "material");
        }

        @Override
        public void onBackPressed()
        {
                super.onBackPressed();
        }

        /**
         * Each entry uses its action as the group id and the track index as the item id, which is
         * what onContextItemSelected reads back. Track info is offered only when the item exists,
         * and the ringtone entry only on a device with a phone.
         */
        @Override
        public final void onCreateItemContextMenu(ContextMenu menu, int index)
        {
                // An invalid index or a missing playlist leaves the menu empty.
                if (playlist != null && playlist.isValidIndex(index))
                {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                                menu.setHeaderTitle(selectedItem.title);
                                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                        }
                        else
                        {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }
                        if (ringtoneEnabled && hasPhoneService())
                        {
                                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                        }
                        if (notificationSoundEnabled)
                        {
                                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                        }
                        if (alarmSoundEnabled)
                        {
                                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                        }
                        if (shareEnabled)
                        {
                                menu.add(4, index, 0, R.string.audio_context_menu_share);
                        }
                }
        }

        /**
         * Before Android 6.0 (API 23) the write-settings grant comes with installation, so true is
         * returned.
         */
        private boolean canWriteSettings() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return Settings.System.canWrite(this);
                }
                return true;
        }

        /**
         * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as having a phone;
         * PHONE_TYPE_NONE marks a device without telephony.
         */
        private boolean hasPhoneService() {
                TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
                return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        /**
         * Builds "title (artist, album, year)" leaving out empty parts, and adds the uri after a
         * space when the item has a shareable uri. With title "Song", artist "A", no album and
         * year "1999", the text grows from "Song (A" to "Song (A, 1999" and ends as "Song (A,
         * 1999)". With no title the uri alone is used, and a null item gives "". The result is
         * always wrapped in the listening_to string.
         */
        private String nowPlayingText(AudioItem item) {
                String rv = "";
                if (item != null) {
                        String s = item.title;
                        if (s != null && s.length() > 0) {
                                String artist = item.artist;
                                String album = item.album;
                                String year = item.year;
                                boolean hasArtist = artist != null && artist.length() > 0;
                                boolean hasAlbum = album != null && album.length() > 0;
                                boolean hasYear = year != null && year.length() > 0;
                                if (hasArtist || hasAlbum || hasYear) {
                                        String text = s + " (";
                                        if (hasArtist) {
                                                text = text + artist;
                                                if (hasAlbum) {
                                                        text = text + ", " + album;
                                                }
                                                if (hasYear) {
                                                        text = text + ", " + year;
                                                }
                                        } else if (hasAlbum) {
                                                text = text + album;
                                                if (hasYear) {
                                                        text = text + ", " + year;
                                                }
                                        } else if (hasYear) {
                                                text = text + year;
                                        }
                                        s = text + ")";
                                }
                                rv = item.hasShareableUri() ? (s.length() > 0 ? s + " " : s) + item.uri : s;
                        } else {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                        rv = item.uri;
                                }
                        }
                }
                return getString(R.string.listening_to, rv);
        }

        /**
         * Saves the pending pair and asks for confirmation. OK opens the system write-settings
         * screen for this package with request code 50, which onActivityResult handles. Cancel or
         * backing out clears the pair.
         */
        private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
                pendingRequestCode = requestCode;
                pendingTrackIndex = trackIndex;
                String prompt = this.getString(R.string.write_settings_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int buttonClicked) {
                                switch (buttonClicked) {
                                case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                        startActivityForResult(intent, 50);
                                        break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                        }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                });
        }

        /**
         * ringtoneType is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. A toast
         * refuses the request when external storage is not mounted, the playlist or item is
         * missing, the item is a live stream, or a ringtone is asked for on a device without a
         * phone. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
         */
        private void setRingtone(int trackIndex, int ringtoneType) {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                        if (playlist != null) {
                                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                                if (item != null) {
                                        if (item.type.isLiveStream()) {
                                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                                        } else {
                                                // Notification and alarm sounds are allowed without
                                                // telephony; only the ringtone needs a phone.
                                                if (hasPhoneService() || ringtoneType != 1) {
                                                        Intent intent = new Intent(this, SetRingtoneService.class);
                                                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                                                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                                        startService(intent);
                                                } else {
                                                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                                }
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                        } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Maps type 4 to the alarm label, 1 to ringtone and 2 to notification, and throws
         * IllegalArgumentException for any other value. The callers in this class pass only these
         * three.
         */
        private String getRingtoneTypeName(int ringtoneType) {
                int resId;
                if (ringtoneType != 4) {
                        switch (ringtoneType) {
                        case 1:
                                resId = R.string.ringtone;
                                break;
                        case 2:
                                resId = R.string.notification_sound;
                                break;
                        default:
                                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                        }
                } else {
                        resId = R.string.alarm_sound;
                }
                return getString(resId);
        }

        /**
         * The pending pair is stored first so that the rationale dialog,
         * onRequestPermissionsResult and onActivityResult can read it back. The request code is
         * reused as the permission request code.
         */
        private void setRingtoneOrSound(int requestCode, int trackIndex) {
                pendingRequestCode = requestCode;
                pendingTrackIndex = trackIndex;
                // If storage permission is already granted, the sound is set at once and the pair
                // cleared. Otherwise the rationale dialog or the system prompt asks for it, using
                // the action code as the request code, and onRequestPermissionsResult maps codes
                // 1, 2 and 3 to the types.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int buttonClicked) {
                                                switch (buttonClicked) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Radio195624.this, new String[] {
                                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                        }, pendingRequestCode);
                                                        break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break;
                                                }
                                        }
                                }, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                        }
                                });
                        } else {
                                ActivityCompat.requestPermissions(this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, requestCode);
                        }
                } else {
                        // The action code is not the ringtone type: code 3 maps to TYPE_ALARM,
                        // which is 4.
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
         * One listener serves both buttons and tells them apart by its button argument.
         */
        private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
                new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }

        /**
         * False for a null url and for the uri that last failed; true otherwise.
         */
        private boolean isNewBadHtml(String url) {
                return url != null && !url.equals(lastBadHtml);
        }

        /**
         * May be called from a task callback, so the pending fetch is cleared at once and the UI
         * work is posted to the main thread. There the spinner is removed, the fields are filled
         * and the scroll offset is reset. Then showDialog(2) triggers onPrepareDialog, which reads
         * those fields.
         */
        private void showTrackInfo(final AudioItem item, final StreamInfo info) {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                        handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, info);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewBadHtml(item.uri);
                                }
                        });
                }
        }

        private void setTrackInfo(AudioItem item, StreamInfo info) {
                String extraText;
                // StreamInfo.empty() marks an empty result and is compared by identity. With real
                // info, the stream name goes two lines under the title (for example "Radio" and
                // "Live" give "Radio\n\nLive"), followed by status, listener counts and bitrate,
                // one per line.
                if (info != null && info != StreamInfo.empty()) {
                        // The platform line separator joins the title, the stream's song title and
                        // the status rows.
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                        ? item.title + eol + eol + info.getSongTitle()
                                        : item.title;
                        // A nonzero status counts as online. Listener counts and bitrate are
                        // formatted into their string resources, one per line.
                        extraText = new StringBuilder()
                                        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                                        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                                        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
                                        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
                                        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                } else {
                        trackInfoTitle = item.title;
                        extraText = "";
                }
                // Artist, album and year are cleared so that onPrepareDialog hides those sections;
                // the description comes from the item.
                trackInfoShoutcast = extraText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
        }

        // True when the cached file exists on disk.
        private boolean hasCachedFile(String filePath) {
                // False when the cache service is not bound or the name is empty; CacheSyncTask
                // then treats the file as missing.
                return cacheService != null && filePath != null && filePath.length() > 0
                                && new File(cacheService.getFilePath(filePath)).exists();
        }

        /**
         * Delegates to TimeFormatter.
         */
        private static String formatTime(int position) {
                return TimeFormatter.format(position);
        }

        /**
         * The playlist is placed in the manager's static slot before the SAVE request, with the
         * file name, is started.
         */
        private void savePlaylist() {
                Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.action.SAVE", null, this,
                                Radio195624_PlaylistManager.class);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195624_playlist.json");
                Radio195624_PlaylistManager.setCurrentPlaylist(playlist);
                startService(intent);
        }

        // Hands the playlist to the service, keeping the service's current track and state.
        private static void setPlaylistOnService(Radio195624 me, Playlist orig) {
                // Nothing happens without a service or a playlist. A service without a playlist
                // simply receives orig.
                if (me.audioService != null && orig != null) {
                        Playlist byService = me.audioService.getPlaylist();
                        if (byService != null) {
                                Playlist.prepare();
                                // If the service already holds exactly the local playlist, only
                                // the playback state is copied before the hand-over.
                                if (!byService.isIdentical(me.playlist)) {
                                        // For the same playlist in another instance, the service's
                                        // current index is kept if the item there still matches
                                        // the service's current item. Otherwise orig is searched
                                        // for that item, then for its uri. For example, if the
                                        // index no longer matches and the playing uri sits at
                                        // index 3 of orig, orig's current index becomes 3.
                                        if (byService.isSamePlaylist(orig)) {
                                                int current = byService.getCurrentIndex();
                                                if (current == -1 || !AudioItem.areSame(byService.getItem(current), me.audioService.getCurrentItem())) {
                                                        AudioItem item = me.audioService.getCurrentItem();
                                                        if (item != null) {
                                                                current = orig.indexOf(item);
                                                                if (current == -1) {
                                                                        current = orig.indexOfUri(item.uri);
                                                                }
                                                        } else {
                                                                current = -1;
                                                        }
                                                }
                                                if (orig.isValidIndex(current)) {
                                                        orig.setCurrentIndex(current);
                                                }
                                        } else {
                                                // A different playlist on the service is left in
                                                // place, and orig is not handed over.
                                                return;
                                        }
                                }
                                // orig takes the service's playback state, so the state that
                                // savePlaylistState stores matches the service.
                                orig.playbackState = me.audioService.getState();
                        }
                        me.audioService.setPlaylist(orig);
                        me.audioService.playerType = 3;
                }
        }

        /**
         * Returns "radio_event".
         */
        private static String getEventName() {
                return "Radio" .toLowerCase() + "_event";
        }

        /**
         * Private preference file that holds PLAYLIST_MODE and REPEAT_MODE. The scroll row and
         * player state use getPreferences instead.
         */
        private SharedPreferences getAudioPreferences() {
                return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        }

        /**
         * Stores the first fully visible row (0 when no row is fully visible), the playback state
         * name and the current index. commit writes synchronously.
         */
        private void savePlaylistState() {
                if (layoutManager != null)
                {
                        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (first == -1)
                        {
                                first = 0;
                        }
                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        if (prefs != null)
                        {
                                SharedPreferences.Editor edit = prefs.edit();
                                if (edit != null)
                                {
                                        edit.putInt("listIndex", first);
                                        if (playlist != null)
                                        {
                                                edit.putString("playerState", playlist.playbackState.name());
                                                edit.putInt("currentTrack", playlist.getCurrentIndex());
                                        }
                                        edit.commit();
                                }
                        }
                }
        }

        /**
         * True whenever the service holds a playlist that isSamePlaylist with the local one,
         * whatever its playback state.
         */
        private boolean isServicePlayingPlaylist() {
                return audioService != null
                                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        /**
         * Forces the time text visible so that stopping during the hidden phase does not leave it
         * hidden. Nothing happens until the time view has been looked up.
         */
        private void stopBlinking() {
                if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        private void startBlinking() {
                if (blinkTimer != null) {
                        blinkTimer.start();
                }
        }

        /**
         * The seek bar is looked up lazily and reset along with the time text.
         */
        private void resetProgress() {
                if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                        seekBar.setProgress(0);
                }
                setTimeText("0:00");
        }

        /**
         * Acts only when the service holds this playlist. The title is written only when
         * trackTitleView is null. Position polling restarts after any queued copy is removed, so
         * only one loop runs.
         */
        private void refreshNowPlaying() {
                if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.hasCurrentTrack()) {
                                if (trackTitleView == null) {
                                        setTrackTitle(audioService.getNowPlayingText());
                                }
                                int position = audioService.getPosition();
                                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                                if (audioService.isPlaying() && currentTimeView != null) {
                                        currentTimeView.removeCallbacks(progressRunnable);
                                        currentTimeView.postDelayed(progressRunnable, 1000L);
                                }
                        } else {
                                setTimeText("0:00");
                        }
                        updateControls(audioService.isPlaying());
                }
        }

        /**
         * Looks the time view up once and ignores the text when the layout has no such view.
         */
        private void setTimeText(String text) {
                if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                        currentTimeView.setText(text);
                }
        }

        /**
         * With a menu item, the spinner expands now and refreshInProgress becomes false. Without
         * one, the flag stays true until onCreateOptionsMenu can expand it.
         */
        private void showRefreshAction() {
                if (refreshMenuItem != null)
                        MenuItemCompat.expandActionView(refreshMenuItem);
                refreshInProgress = refreshMenuItem == null;
        }

        private void hideRefreshAction() {
                if (refreshMenuItem != null)
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                refreshInProgress = false;
        }

        /**
         * The mode goes to the local and the service playlist, which may be the same object, and
         * is saved as PLAYLIST_MODE. A toast appears only for a non-empty message; menu items pass
         * null.
         */
        private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
                if (playlist != null) {
                        playlist.shuffleMode = mode;
                }
                Playlist servicePlaylist;
                if (audioService != null) {
                        servicePlaylist = audioService.getPlaylist();
                } else {
                        servicePlaylist = null;
                }
                if (servicePlaylist != null) {
                        servicePlaylist.shuffleMode = mode;
                }
                SharedPreferences preferences = getAudioPreferences();
                if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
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
         * Same pattern as setShuffleMode, except that the service is set through setRepeatMode and
         * the name is saved as REPEAT_MODE.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String message) {
                if (audioService != null)
                {
                        audioService.setRepeatMode(mode);
                }
                if (playlist != null)
                {
                        playlist.repeatMode = mode;
                }
                SharedPreferences preferences = getAudioPreferences();
                if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        if (editor != null) {
                                editor.putString("REPEAT_MODE", mode.name());
                                editor.commit();
                        }
                }
                if (message != null && message.length() > 0) {
                        showToast(message);
                }
        }

        /**
         * One Toast is reused and its text replaced, so quick taps update a single message instead
         * of queuing several.
         */
        private void showToast(String message) {
                if (message != null && message.length() > 0)
                {
                        if (toast == null)
                        {
                                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null)
                        {
                                toast.setText(message);
                                toast.show();
                        }
                }
        }

        /**
         * A saved name wins; valueOf throws IllegalArgumentException for a name that is not a
         * mode. Without a saved value, the mode comes from the local playlist, then the service,
         * then SEQUENTIAL.
         */
        private Playlist.ShuffleMode getPlaylistMode() {
                SharedPreferences preferences = getAudioPreferences();
                String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
                Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
                if (mode == null)
                {
                        if (playlist != null)
                        {
                                return playlist.shuffleMode;
                        }
                        if (audioService != null)
                        {
                                return audioService.getShuffleMode();
                        }
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                return mode;
        }

        /**
         * Creates the adapter or gives the existing one the new playlist, scrolls to the saved
         * row, then serves a pending auto-play. Playback starts only when the service is stopped,
         * or paused on a different playlist, because && binds tighter than ||; paused on the same
         * playlist starts nothing. The request is cleared either way.
         */
        private void setupAdapter() {
                if (recyclerView == null)
                {
                        return;
                }
                if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195624));
                } else {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                                adapter.setPlaylist(playlist);
                        }
                }
                // listIndex is the row that savePlaylistState stored; 0 when nothing was saved.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                        int index = prefs.getInt("listIndex", 0);
                        if (layoutManager != null) {
                                layoutManager.scrollToPosition(index);
                        }
                }
                if (playlist != null && audioService != null)
                {
                        if (autoPlayTrack >= 0)
                        {
                                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
                                        this.playTrack(autoPlayTrack);
                                }
                                autoPlayTrack = -1;
                                pendingAutoPlay = false;
                        }
                        else if (pendingAutoPlay)
                        {
                                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
                                        playTrack(0);
                                }
                                pendingAutoPlay = false;
                        }
                }
        }

        /**
         * The local cursor moves first. The item comes from the adapter, so nothing is sent before
         * setupAdapter has run or while the service is null. Otherwise the service gets the
         * playlist and a play intent with the index; the screen is refreshed, or a bind starts
         * with the same intent if the service is not bound.
         */
        private void playTrack(int index) {
                if (playlist != null)
                {
                        playlist.setCurrentIndex(index);
                }
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                AudioItem item = adapter != null ? adapter.getItem(index) : null;
                if (item != null && audioService != null)
                {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        startService(intent);
                        trackTitleView = null;
                        if (serviceBound)
                        {
                                refreshNowPlaying();
                        } else
                        {
                                serviceBinding = true;
                                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                }
        }

        /**
         * Places an empty expander result, with the folder path, modes and owner, in the manager's
         * static slot. It then starts EXPAND with the resource arrays and file name and asks for a
         * save afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
         * hides it.
         */
        private void refreshPlaylist() {
                Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                Radio195624_PlaylistManager.class);
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio195624/radio_playlist_586937_236164_195624";
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                Radio195624_PlaylistManager.setCurrentPlaylist(builder.build());
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195624_track_files);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195624_track_titles);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195624_track_descriptions);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195624_track_types);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195624_playlist.json");
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
                showRefreshAction();
        }

        /**
         * Shows pause and hides play only when playing is true and the service holds this
         * playlist; every other case shows play and hides pause.
         */
        private void updateControls(boolean playing) {
                boolean paused = playing && isServicePlayingPlaylist();
                if (playButton == null) {
                        playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null) {
                        playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
                }
                if (pauseButton == null) {
                        pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                        pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
                }
        }

        /**
         * statusText keeps the title for onSaveInstanceState and for the checks in
         * AudioServiceReceiver.
         */
        private void setTrackTitle(String text) {
                statusText = text;
                if (trackTitleView == null) {
                        trackTitleView = (TextView) findViewById(R.id.track_title);
                }
                if (trackTitleView != null) {
                        trackTitleView.setText(text);
                }
        }

        /**
         * The maximum age travels with the LOAD request: one day from onRestart, and one day or 0
         * from onCreate depending on whether a dialog is being restored.
         */
        private void loadPlaylist(long ageMilliseconds) {
                Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.action.LOAD", null, this,
                                Radio195624_PlaylistManager.class);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195624_playlist.json");
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
                startService(intent);
        }

        /**
         * -1 takes the text colour of the toolbar theme; if that theme attribute does not resolve,
         * tintColor keeps its value. secondaryTintColor comes from the theme's accent, with
         * tintColor as the fallback. The play, pause and stop buttons and the title and time views
         * are then tinted with tintColor.
         */
        private void applyThemeColors(int accentColor) {
                if (accentColor == -1)
                {
                        int primaryThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
                        if (primaryThemeRes != 0) {
                                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryThemeRes));
                                tintColor = accentColor;
                        }
                }
                else
                {
                        tintColor = accentColor;
                }
                secondaryTintColor = tintColor;
                int swatchThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
                if (swatchThemeRes != 0) {
                        secondaryTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchThemeRes), tintColor);
                }
                ImageView imageView = (ImageView) findViewById(R.id.play);
                if (imageView != null) {
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                imageView = (ImageView) findViewById(R.id.pause);
                if (imageView != null) {
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                TextView textView = (TextView) findViewById(R.id.track_title);
                if (textView != null) {
                        textView.setTextColor(tintColor);
                }
                textView = (TextView) findViewById(R.id.time_current);
                if (textView != null) {
                        textView.setTextColor(tintColor);
                }
                imageView = (ImageView) findViewById(R.id.stop);
                if (imageView != null) {
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
        }

        /**
         * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
         * unregistered in onStop.
         */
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
         * LOADED and EXPANDED both adopt the manager's current playlist, apply the modes,
         * reconcile with the service and rebind the adapter. LOADED also restores the saved repeat
         * mode, saves the playlist and refreshes the now-playing display, while EXPANDED resets
         * repeat to OFF and hides the spinner. NOT_LOADED starts an expansion, and an ERROR with
         * the ERROR_EXPANDING status hides the spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        boolean startPlayback = false;
                        if ("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                        {
                                // Decided before the playlist field is replaced: true when the
                                // service has no playlist or already holds this one.
                                if (audioService != null
                                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                                        startPlayback = true;
                                }
                                SharedPreferences preferences = getAudioPreferences();
                                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                                Playlist.ShuffleMode mode = getPlaylistMode();
                                // A null result leaves the current playlist untouched.
                                Playlist loaded = Radio195624_PlaylistManager.getCurrentPlaylist();
                                if (loaded != null) {
                                        playlist = loaded;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = mode;
                                        setPlaylistOnService(Radio195624.this, playlist);
                                        setupAdapter();
                                        // Saving right after a load writes back the modes just
                                        // applied.
                                        savePlaylist();
                                        if (startPlayback)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 3;
                                        }
                                        refreshNowPlaying();
                                        if (audioService != null && isServicePlayingPlaylist()
                                                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                                                startBlinking();
                                        }
                                }
                                return;
                        }
                        if ("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                        {
                                refreshPlaylist();
                                return;
                        }
                        if ("com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                        {
                                if (audioService != null
                                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                                        startPlayback = true;
                                }
                                // After an expansion, repeat always starts OFF. No save is
                                // requested here, since the expand request already asked for a
                                // save afterwards.
                                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                                Playlist.ShuffleMode mode = getPlaylistMode();
                                Playlist loaded = Radio195624_PlaylistManager.getCurrentPlaylist();
                                if (loaded != null) {
                                        playlist = loaded;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = mode;
                                        setPlaylistOnService(Radio195624.this, playlist);
                                        setupAdapter();
                                        if (startPlayback)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 3;
                                        }
                                }
                                hideRefreshAction();
                                return;
                        }
                        // True only for the ERROR action.
                        if (!"com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                        && "com.renbelix.narodnamuzika.Radio195624.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                                if (statusString != null)
                                {
                                        // valueOf throws IllegalArgumentException for an unknown
                                        // status name.
                                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                        switch (status) {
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

        public class AudioCacheServiceReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
        }

        /**
         * Ignores every broadcast while the service holds another playlist. STATE_CHANGED drives
         * the buttons, title, progress and blinking. POSITION_CHANGED moves the time display,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the title's
         * place.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        boolean serviceIsPlayingPlaylist = isServicePlayingPlaylist();
                        if (!serviceIsPlayingPlaylist) {
                                return;
                        }
                        if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                                switch (AudioService.PlaybackState.valueOf(state)) {
                                // Preparing already shows the pause button and resets the progress
                                // display before playback starts.
                                case Preparing:
                                        if (audioService != null) {
                                                setTrackTitle(audioService.getNowPlayingText());
                                        }
                                        updateControls(true);
                                        stopBlinking();
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        setTimeText("0:00");
                                        break;
                                // The title is cleared unless it is the no-track placeholder.
                                case Stopped:
                                        resetProgress();
                                        updateControls(false);
                                        stopBlinking();
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                                setTrackTitle("");
                                        }
                                        break;
                                // refreshNowPlaying restarts the one-second position polling.
                                case Playing:
                                        refreshNowPlaying();
                                        updateControls(true);
                                        stopBlinking();
                                        break;
                                case Paused:
                                        updateControls(false);
                                        startBlinking();
                                        break;
                                default:
                                        break;
                                }
                                // The list is redrawn after every state change so the rows show
                                // the new state.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                                return;
                        }
                        // A missing position extra counts as 0.
                        if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                                int position;
                                if (seekBar != null) {
                                        position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                                        seekBar.setProgress(position);
                                        setTimeText(formatTime(position));
                                        return;
                                }
                                position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                                setTimeText(formatTime(position));
                                return;
                        }
                        // An empty text becomes the no-track placeholder. A real text is blanked
                        // while the service is stopped and the title is not the placeholder, so a
                        // stopped player keeps an empty title.
                        if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                                if (nowPlaying == null || nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.no_track);
                                } else {
                                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                                        && statusText != null
                                                        && !statusText.equals(getString(R.string.no_track))) {
                                                nowPlaying = "";
                                        }
                                }
                                setTrackTitle(nowPlaying);
                                return;
                        }
                        // Only ERROR reaches this branch; TRACK_CHANGED falls through without any
                        // step.
                        if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                                        && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                                String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                                if (error != null) {
                                        setTrackTitle(error);
                                }
                        }
                }
        }

        // Brings the cache states of the playlist items in line with the files on disk and the playing track.
        final class CacheSyncTask extends AsyncTask {
                Radio195624 activity;

                @Override
                protected final void onCancelled() {
                }

                /**
                 * Runs on a worker thread and returns true when any cache state changed. With an
                 * audio service, each item's download flag and state are checked against the disk
                 * and the playing track. Without one, only download flags and files are
                 * reconciled.
                 */
                @Override
                protected final Object doInBackground(Object[] unused) {
                        Playlist currentPlaylist = activity.playlist;
                        boolean removeExpiredPlaylist = false;
                        if (currentPlaylist != null && activity.cacheService != null) {
                                boolean isOnline = NetworkState.isDownloadAllowed();
                                if (activity.audioService != null) {
                                        boolean serviceIsPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                                        // For another playlist, rows are compared with
                                        // AudioItem.empty() instead of the service's current item.
                                        AudioItem current = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                                        int count = activity.playlist.size();
                                        for (int i = 0; i < count && !isCancelled(); i++) {
                                                AudioItem item = activity.playlist.getItem(i);
                                                if (item == null) {
                                                        continue;
                                                }
                                                String url = item.uri;
                                                boolean isCurrent = item.isSameAs(current);
                                                if (activity.cacheService.hasItem(url)) {
                                                        CacheItem cached = activity.cacheService.getCacheItem(url);
                                                        // Items marked keep stay "downloaded" only when the
                                                        // file is present on disk. Otherwise they are reset
                                                        // to not downloaded.
                                                        if (cached.downloaded) {
                                                                if (!activity.hasCachedFile(cached.fileName)) {
                                                                        activity.cacheService.setDownloaded(url, false);
                                                                        removeExpiredPlaylist = true;
                                                                }
                                                        } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                                                // A DOWNLOADED state without the flag is settled by
                                                                // the disk: the flag is set when the file exists,
                                                                // otherwise the state drops to NONE.
                                                                if (activity.hasCachedFile(cached.fileName)) {
                                                                        activity.cacheService.setDownloaded(url, true);
                                                                } else {
                                                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                                                }
                                                                removeExpiredPlaylist = true;
                                                        }
                                                        CacheItem.CacheState cacheState = cached.state;
                                                        // Queued items are queued again with the service
                                                        // when downloads are allowed and the item qualifies.
                                                        if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                                        activity.cacheService.enqueueDownload(item.uri);
                                                                }
                                                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                                                        && (!serviceIsPlayingPlaylist || !isCurrent)) {
                                                                // A leftover PLAYING or STREAMING state becomes
                                                                // STOPPED unless the row is the service's current
                                                                // track of this playlist.
                                                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                                                removeExpiredPlaylist = true;
                                                        }
                                                }
                                                // The current track's state mirrors the service:
                                                // STREAMING or PLAYING while playing, PAUSED while
                                                // paused. In any other state the loop moves on
                                                // without marking a change.
                                                if (serviceIsPlayingPlaylist && isCurrent) {
                                                        if (activity.audioService.isPlaying()) {
                                                                if (activity.audioService.isStreaming()) {
                                                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                                                } else {
                                                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                                                }
                                                        } else {
                                                                if (!activity.audioService.isPaused()) {
                                                                        continue;
                                                                }
                                                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                                        }
                                                        removeExpiredPlaylist = true;
                                                }
                                        }
                                } else {
                                        // Without an audio service, only the download flag and the
                                        // file on disk are reconciled, as in the first loop.
                                        int count = activity.playlist.size();
                                        for (int i = 0; i < count && !isCancelled(); i++) {
                                                AudioItem item = activity.playlist.getItem(i);
                                                if (item == null) {
                                                        continue;
                                                }
                                                String url = item.uri;
                                                if (!activity.cacheService.hasItem(url)) {
                                                        continue;
                                                }
                                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                                if (cached.downloaded) {
                                                        if (activity.hasCachedFile(cached.fileName)) {
                                                                continue;
                                                        }
                                                        activity.cacheService.setDownloaded(url, false);
                                                } else {
                                                        if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                                                continue;
                                                        }
                                                        if (activity.hasCachedFile(cached.fileName)) {
                                                                activity.cacheService.setDownloaded(url, true);
                                                        } else {
                                                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                                        }
                                                }
                                                removeExpiredPlaylist = true;
                                        }
                                }
                        } else if (activity.playlist != null) {
                                AudioCacheService service = activity.cacheService;
                        }
                        // The boolean is boxed because the task is declared with raw types.
                        return new Boolean(removeExpiredPlaylist);
                }

                /**
                 * Runs on the main thread after doInBackground. The list is redrawn only if
                 * something changed and the task was not cancelled.
                 */
                @Override
                protected final void onPostExecute(Object presult) {
                        Boolean result = (Boolean) presult;
                        if (!isCancelled() && result && activity.recyclerView != null) {
                                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        }
                }
        }
}
