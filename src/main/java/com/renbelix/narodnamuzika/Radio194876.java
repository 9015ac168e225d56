/*
 * Runs one playlist screen for a radio station: it shows the tracks in a RecyclerView, drives the
 * bound AudioService through Intents (play, pause, stop, previous, next), and keeps a small player
 * bar in sync with local broadcasts from that service. The playlist is built at once from array
 * resources, or, when those resources are expandable, loaded, expanded and saved by
 * Radio194876_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers three local receivers; onStop saves, unbinds and
 * unregisters them again, so the two methods must stay paired. Row context menus lead to track
 * info dialogs, sharing, cache downloads and setting a track as ringtone, notification or alarm
 * sound, with permission steps chained through pendingPermissionType and pendingPermissionItem.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. A context menu entry's group id selects the action
 * and its item id carries the row index, which links onCreateItemContextMenu to
 * onContextItemSelected.
 */
public class Radio194876 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * True from onServiceConnected of the audio connection until onStop or onServiceDisconnected;
     * onStop calls unbindService only while it is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;   // we use this to call bindService() only once

    /**
     * Null until the audio connection is made and again after onDestroy; every command path checks
     * it before building an Intent from its action getters.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and set back to null in onStop after unregistering, so
     * each start has exactly one live registration.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set by the cache connection; when it is null, the download and delete actions fall back to
     * starting AudioCacheService with an explicit Intent instead.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Only set once a primary color other than -1 arrives in onToolbarSwatchReady, and then used
     * as the player bar background.
     */
    private int toolbarColor;
    /**
     * Starting value only; applyToolbarTheme replaces it with the theme's text color or the color
     * handed to it.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching handlers
     * in onContextItemSelected, so a menu entry and its action are enabled together.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped on every tick of blinkTimer; it decides whether the next tick shows or hides the
     * elapsed time.
     */
    private boolean blinkOn = false;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared against
     * the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh item
     * is removed; updateRefreshAction and hideRefreshProgress skip the view work while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so posted runnables reach the thread the activity was built on;
     * showTrackInfo and the error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Overwritten in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    private static boolean defaultEnabled = true;

    /**
     * The trackInfo fields hold the text shown by the track info dialog; showTrackInfo fills them,
     * onPrepareDialog reads them and the instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; while it is non-null the progress dialog is in use, and it
     * is saved as a Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
     * shows the progress once the item is found.
     */
    private boolean progressRequested;

    private Playlist playlist;
    /**
     * Track index from the launching Intent, -1 meaning none; consumed by onServiceConnected or
     * setupAdapter, whichever runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean resumeFlag;
    /**
     * Request to play the first track once the playlist and service are both ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * -1 until onCreate replaces it with StationNames' default index; used for the fallback share
     * text.
     */
    int stationIndex = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    // this is not meant to be persisted, it's only temporary while we're
    // trying to get some permission
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingRequest;
    private boolean cacheBound = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast reused by showToast, so quick successive messages replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * A stream URI equal to this value makes isNewHtml false, so its track info is shown empty
     * without a fetch; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * On connect the activity reconciles its playlist with the service's: it hands its own
     * playlist over when the service has none, or adopts the service's object when both are the
     * same playlist, then performs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, which is why every later use below checks
            // audioService again.
            Radio194876.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio194876.this.serviceBound = true;

            // Runs before the playlist reconciliation, so a service already playing this playlist
            // shows its title and time at once.
            Radio194876.this.refreshPlaybackUi();

            // A paused service is shown by blinking the elapsed time, the same signal the Paused
            // broadcast gives.
            if (Radio194876.this.audioService != null && Radio194876.this.isPlayingCurrentPlaylist()) {
                if (Radio194876.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (Radio194876.this.playlist != null && Radio194876.this.audioService != null) {
                Playlist servicePlaylist = Radio194876.this.audioService.getPlaylist();
                // An empty service playlist (null or size zero) is replaced by ours, with auto
                // start off so nothing plays until the user or an auto play request asks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service is not playing anything - add our playlist to the service
                    // and set "autoplay" to false, because we're not ready to start playing yet
                    Radio194876.this.audioService.setPlaylist(playlist);
                    // The same player type value, 3, is written everywhere this activity hands a
                    // playlist to the service.
                    Radio194876.this.audioService.playerType = 3;
                    Radio194876.this.audioService.setAutoStart(false);
                }
                else {
                    // the service is already playing - check if it is already playing our playlist
                    if (Radio194876.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // the service is already playing our playlist - reset the current playlist
                        // so it becomes the same as the one the service is already playing
                        Radio194876.this.playlist = servicePlaylist;
                        Radio194876.this.audioService.playerType = 3;
                        Radio194876.this.audioService.setAutoStart(false);

                        // and refresh the playlist view so the track marker icons
                        // appear correctly
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific track from the launching Intent wins over the generic auto play
                // request; both flags are cleared afterwards so auto play happens only once.
                if (Radio194876.this.autoPlayTrack >= 0) {
                    // we were called to play a particular track - do it
                    Radio194876.this.playTrack(Radio194876.this.autoPlayTrack);
                    Radio194876.this.autoPlayTrack = -1;
                    Radio194876.this.autoPlayPending = false;
                }
                else if (Radio194876.this.autoPlayPending) {
                    // we want to auto play - play the first track
                    Radio194876.this.playTrack(0);
                    Radio194876.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio194876.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once bound, the cache service gets its working file name and is then handed this
        // screen's cache file name; the two calls stay in this order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio194876.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio194876.this.cacheBound = true;

            Radio194876.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio194876.this.audioCacheService.mergeAndDeleteCache("Radio194876_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio194876.this.cacheBound = false;
            Radio194876.this.pendingRequest = null;
        }
    };

    /**
     * Each tick toggles the visibility of the elapsed time view; the timer is started when
     * playback pauses and stopped on preparing, playing and stopped states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio194876.this.currentTimeView != null) {
                // Example: with blinkOn false the view becomes INVISIBLE and blinkOn turns true,
                // so the next tick makes it VISIBLE again.
                Radio194876.this.currentTimeView.setVisibility(Radio194876.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio194876.this.blinkOn = !Radio194876.this.blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms only
     * while the service reports playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio194876.this.audioService != null) {
                if (Radio194876.this.seekBar != null) {
                    int seekPosition = Radio194876.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time is shown as "0:00"
                    // instead of formatting it.
                    if (seekPosition != -1) {
                        Radio194876.this.seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormatter.format(seekPosition);
                        Radio194876.this.setTimeText(formattedTime);
                    } else {
                        Radio194876.this.seekBar.setProgress(seekPosition);
                        Radio194876.this.setTimeText("0:00");
                    }

                    if (Radio194876.this.audioService.isPlaying()) {
                        Radio194876.this.seekBar.postDelayed(Radio194876.this.timeUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the elapsed time text is updated, and the repost
                    // goes through currentTimeView instead.
                    int seekPosition = Radio194876.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        String formattedTime = TimeFormatter.format(seekPosition);
                        Radio194876.this.setTimeText(formattedTime);
                    } else {
                        Radio194876.this.setTimeText("0:00");
                    }

                    if (Radio194876.this.audioService.isPlaying()) {
                        Radio194876.this.currentTimeView.postDelayed(Radio194876.this.timeUpdater, 1000);
                    }
                }
            }
        }
    };

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service first, so pressing
                    // play switches the service over to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is told to start at track 0.
					int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playTrack);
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
                // Only when the service is playing this playlist does previous go through the
                // service; otherwise only the local current index moves and the list is redrawn to
                // show the new marker.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
                } else if (playlist != null) {
                    // the playlist is not the one the service is actually playing
                    // so we'll just "manually" update the position in the running playlist
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
                } else if (playlist != null) {
                    // the playlist is not the one the service is actually playing
                    // so we'll just "manually" update the position in the running playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // user clicked on the shuffle indicator, which is also a command button - process it
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        int itemIndex = item.getItemId();
        // A row id of -1 means the menu item carries no row, so the activity does not handle it.
        if (itemIndex == -1) {
            // no valid item index was supplied
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1 :  {
                if (ringtoneAllowed) {
					// On Android M and later the write-settings grant is needed first; that path
					// resumes in onActivityResult with request code 50 and then goes on to the
					// storage check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
						requestWriteSettingsPermission(1, itemIndex);
					} else {
						ensureStoragePermission(1, itemIndex);
					}
				}
                // The item counts as handled even when the action is disabled, so the second
                // switch never sees groups 1 to 4.
                handled = true;
                break;
            }

            case 2 :  {
                if (notificationAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
						requestWriteSettingsPermission(2, itemIndex);
					} else {
						ensureStoragePermission(2, itemIndex);
					}
				}
                handled = true;
                break;
            }

            case 3 :  {
                if (alarmAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
						requestWriteSettingsPermission(3, itemIndex);
					} else {
						ensureStoragePermission(3, itemIndex);
					}
				}
                handled = true;
                break;
            }

            case 4 : {
                // Sharing builds a plain-text ACTION_SEND from describeItem, using the station
                // name text only when the description comes back empty.
                if (shareAllowed) {
					String shareMessage = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							shareMessage = describeItem(audioItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
                handled = true;
                break;
            }
        }

        // Groups not handled above are tried here; a group matching no case returns the
        // superclass's answer directly.
        if (!handled) {
            handled = true;

            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the chosen row.
                case 14 :
                case 15 : {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause is only sent when the service holds this playlist and the row is playable;
                // otherwise the item is consumed with no effect.
                case 16 : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17 : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
                        }
                    }
                    break;
                }

                // Resets a track: when the service plays this playlist it stops playback and
                // zeroes the row's cached progress; for another playlist only the progress is
                // zeroed, and the list is redrawn in both cases.
                case 18 : {
                    if (audioService != null && playlist != null) {
                        boolean modifiedUI = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String fileUrl = playlist.getUri(itemIndex);
                                audioCacheService.setProgress(fileUrl, 0);
                            }
                            modifiedUI = true;
                        } else if (audioCacheService != null) {
                            String fileUrl = playlist.getUri(itemIndex);
                            audioCacheService.setProgress(fileUrl, 0);
                            modifiedUI = true;
                        }

                        if (modifiedUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 11 : {
                    // download and play from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching, and so reusing, an earlier one that differs only in
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist copyPlaylist = playlist;
                            String path = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this,  AudioService.class);
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemIndex);
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                            if (copyPlaylist != null) {
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                    copyPlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194876_PlaylistManager.getPrefix());

                            // The title extra is added only for a non-empty title.
                            if (path != null && !path.isEmpty()) {
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", path);
                            }

                            // The reload intent is wrapped in its own PendingIntent with another
                            // fresh request code, so the autoplay step can reload the playlist
                            // even when this activity is gone.
                            intent = Radio194876_PlaylistManager.createLoadIntent(this,
                                "Radio194876_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), intent, 0);
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                loadIntent);
                            PendingIntent playIntent = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);

                            if (playIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise the same request is sent as a DOWNLOAD Intent carrying
                                // the URI, the autoplay flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                        playIntent);
                                } else {
                                    intent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12 : {
                    // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13 : {
                    // cancel a cache download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 19 : {
                    // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 6 : {
					// Only records the item and opens the progress dialog; the actual fetch starts
					// in onPrepareDialog for dialog 3.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							pendingTrack = audioItem;
							showDialog(3);
						}
					}

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194876_activity_title);

        // The controls are inflated before the button lookups below, since those views only exist
        // after the stub is replaced.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ids from radio_controls, which
            // the findViewById calls below depend on.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = controlsStub.inflate();
            if (inflatedStub == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; the code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean restoreTrackInfo = false;

        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track means a fetch was running, so restoreTrackInfo is set and
            // the playlist load below is asked for with a maximum age of 0.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoreTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack keeps its
        // -1 default.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, the maximum age passed to loadPlaylist in
        // the normal case.
        final long threshold = 86400000;

        // When the manager is idle, an expandable playlist is loaded through the manager service;
        // otherwise the playlist is built here at once from the four array resources and the
        // adapter is set up right away.
        if (!Radio194876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio194876_track_types,
                R.array.Radio194876_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || restoreTrackInfo) ? 0L : threshold);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194876/radio_playlist_586937_236164_194876";
                expander = expander.withResources(this, R.array.Radio194876_track_files,
                    R.array.Radio194876_track_titles, R.array.Radio194876_track_descriptions,
                    R.array.Radio194876_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The expander takes the shuffle mode stored in preferences, while repeat always
                // starts as OFF here.
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy the flags are recomputed only on a fresh start; after
            // recreation they came from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(
                                this, R.array.Radio194876_track_types,
                                R.array.Radio194876_track_files);
            }

            // An expansion already running shows the refresh progress, deferred through
            // progressRequested if the menu does not exist yet.
            if (Radio194876_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {      // SHOW_TRACK_INFO
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Radio194876 activity = this;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops onPrepareDialog from
                            // refilling and onSaveInstanceState from saving the dialog.
                            activity.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            activity.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3 :      // GETTING_TRACK_INFO
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress aborts the running fetch, forgets the item and removes
                // the dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio194876.this.trackInfoTask != null) {
                            Radio194876.this.trackInfoTask.cancel(true);
                            Radio194876.this.trackInfoTask = null;
                            Radio194876.this.pendingTrack = null;
                            Radio194876.this.removeDialog(3);
                        }
                    }
                });
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
		audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored before the expansion replaces the playlist.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text plus the current item's shareable URI;
                // without a service track it describes the local current item, and falls back to
                // the station name.
                String shareMessage = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = describeItem(audioItem);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
                }
                handled = true;
                break;

            // The shuffle entries change the mode but report unhandled, so the superclass also
            // sees them.
            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Each repeat entry takes effect only with a playlist; without one the item goes to
            // the superclass.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        resumeFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional field shows its heading, divider and text together, or hides all
                // three when the field is null or empty; the title row is always shown, with a
                // fallback text.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView;
                    TextView textView;
                    View view;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio194876.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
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
            }

            case 3: {
                // Live streams whose URI is new start a StreamInfoTask; a URI equal to lastBadHtml
                // shows an empty StreamInfo at once. Other items use AssetInfoTask for bundled
                // assets or RemoteInfoTask for remote URIs.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    Radio194876TrackInfoListener listener;
                    AssetFileDescriptor fd;
                    String url;

                    if (audioItem.type.isLiveStream()) {
                        // it's a live stream - we'll use a different info getter class,
                        // so we'll also require a different kind of listener
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            Radio194876StreamInfoListener streamInfoListener = new Radio194876StreamInfoListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        } else {
                            StreamInfo trackInfo = StreamInfo.empty();
                            showTrackInfo(audioItem, trackInfo);
                        }
                    } else {
                        pendingTrack = audioItem;
                        listener = new Radio194876TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is prefixed with the playlist folder when there is
                                // one; for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                fd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Radio194876TrackInfoErrorRunnable(this, audioItem));
                                }
								break;
							}
						} else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, a no-track
                    // message is posted instead.
                    if (handler != null) {
                        handler.post(new Radio194876NoTrackRunnable(this));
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio194876_PlaylistManager.readStatus(this);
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
        // Set here after onPause has already cleared it.
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onStart() {
		super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
            // we'll call bindService() only once - calling it more than once
            // causes onServiceConnected() to be called multiple times
            serviceBinding = true;

            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
                 null, this, AudioService.class);
            // The bind Intent carries the same player type value, 3, used elsewhere.
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The guard uses the flag set in the cache connection callback.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}

        refreshPlaybackUi();
	}

    @Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio194876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		if (serviceBound) {
            unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
            // Removing the callback ends the once-per-second timeUpdater chain while the activity
            // is hidden.
            currentTimeView.removeCallbacks(timeUpdater);
        }

        // The cached views are dropped so they are looked up again; a null trackTitleView also
        // lets refreshPlaybackUi set the title after the next start.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                // The time view is left visible so a blink stopped halfway does not leave it
                // hidden.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshProgress();
	}

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        // save the new color and make the player's background color the same
        // as the toolbar color, so the player appears as part of the toolbar
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // do NOT call super.onUserLeaveHint()
    }

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194876_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem audioItem = playlist.getItem(rowIndex);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, rowIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm sounds do not.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					// autoretry the thing we were trying to do a few moments ago
					ensureStoragePermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lowercases "Radio_event", so the result is always "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio" + "_event";
        eventName = eventName.toLowerCase();
        return eventName;
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
     * stores list position and playback state under this activity's own file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity",
            Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE name, then the playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Collapses the refresh action view and drops any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Expanding the action view shows the refresh progress; without a menu item the request is
     * kept for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            // the menu isn't there yet - show the progress once it is created
            progressRequested = true;
        }
    }

    /**
     * A color of -1 takes the text color from the toolbar theme attribute, leaving the previous
     * value when the attribute is missing; the text color then tints the play, pause and stop
     * buttons and the title and time texts.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        toolbarAccentColor = toolbarTextColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent color is read from the same theme, with the text color as the fallback
            // argument.
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, to this activity's preferences; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored.
            if (listIndex == -1) {
                // no child is fully visible - start from the top
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime write-settings grant exists, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE, such as
        // on a Wi-Fi-only tablet, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist as this activity's; most
     * playback updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Requires the bound cache service and a non-empty name, then checks the file at the path the
     * cache service maps that name to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.action.LOAD", null,
            this, Radio194876_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194876_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * Intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.action.SAVE", null,
            this, Radio194876_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio194876_playlist.json");
        Radio194876_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Works only while the service plays this playlist: it shows title and elapsed time, restarts
     * the once-per-second updater when playing and sets the play or pause button.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is only set while trackTitleView is null, which is the case after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    String formattedTime = TimeFormatter.format(seekPosition);
                    setTimeText(formattedTime);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single timeUpdater chain running.
                        currentTimeView.removeCallbacks(timeUpdater);
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows. Both views are looked up on first use.
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the pending action, then either shows a rationale dialog, asks for
     * WRITE_EXTERNAL_STORAGE with the permission type as request code, or, when already granted,
     * sets the sound at once and clears the pending state.
     */
    private void ensureStoragePermission(int permissionType, int selectedItem) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = selectedItem;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio194876.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * The same click listener serves both buttons, so listeners must switch on which button was
     * pressed.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(R.string.ok, onClickListener)
            .setNegativeButton(R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; any other choice or a cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int permissionType, int selectedItem) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = selectedItem;
        String title = getString(R.string.write_settings_permission_request);

        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio194876.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Sets the shuffle mode of the current playlist and of the service's playlist
     * and saves it to the preferences.
     * @param shuffleMode the shuffle mode to set
     * @param message the message to be displayed immediately after setting the mode - it can
     *                be null, in which case no message is displayed
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        SharedPreferences prefs;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getPlaybackMode can read it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE, which a PLAYLIST_LOADED broadcast reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view is missing, so the saved state still carries the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached; onStop keeps this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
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
	 * Moves the local index, then starts the service on this playlist only if the adapter can give
	 * an item for the position; without a service nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = ((PlaylistAdapter) adapter).getItem(position);
		}

		if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view lets refreshPlaybackUi write the new track's
                // title.
                trackTitleView = null;
                // When the service is not bound yet, binding with the play Intent leads to
                // onServiceConnected, which refreshes the player bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a valid row, a non-stream item, and telephony when the type
     * is ringtone; the work is handed to SetRingtoneService with the item, the playlist folder and
     * the type, and each failing check shows a toast.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        final boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// we can't use an Internet audio stream as a ringtone
						String ringtoneName = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName),
						Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final String audioFolder;
						audioFolder = playlist.folder;

						Radio194876 activityContext = Radio194876.this;
						Intent ringtoneIntent = new Intent(activityContext, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						activityContext.startService(ringtoneIntent);
                    } else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
                } else {
                    Toast.makeText(Radio194876.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio194876.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Publishes a playlist built without the resource arrays as the manager's current playlist,
     * then sends the resource ids in the EXPAND Intent with saving afterwards; the result comes
     * back as PLAYLIST_EXPANDED and the refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio194876_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
		expander.path = "Radio194876/radio_playlist_586937_236164_194876";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        
		Radio194876_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194876_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194876_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194876_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194876_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194876_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter or swaps its playlist, scrolls to the saved row, then handles auto play
     * if the service is bound; without a service, auto play waits for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int rowLayout = R.layout.audio_list_row_radio194876;
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Parsed as isStopped() || (isPaused() && !matches): a stopped service always
                    // starts the track, a paused one only when it holds another playlist, and a
                    // playing one never.
                    if (audioService.isStopped() || audioService.isPaused() && !matches) {
                        // we were called to play a particular track
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !matches) {
                        playTrack(0);   // begin to play the first track in the list
                    }
                } else {
                    // Without any auto play request the method ends here, leaving autoPlayPending
                    // untouched.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds share text: "title (artist, album, year)" with only the present parts, the bare title
     * when none are present, then a space and the URI when it is shareable; with no title the URI
     * alone. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String description;

        description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean descriptionAvailable = false;
                if (artist != null && artist.length() > 0) {
                    descriptionAvailable = true;
                }
                boolean albumDescriptionAvailable = false;
                if (album != null && album.length() > 0) {
                    albumDescriptionAvailable = true;
                }
                boolean yearAvailable = false;
                if (year != null && year.length() > 0) {
                    yearAvailable = true;
                }

                if (descriptionAvailable || albumDescriptionAvailable || yearAvailable) {
                    description = title + " (";
                    if (descriptionAvailable) {
                        description += artist;
                        if (albumDescriptionAvailable) {
                            description += ", " + album;
                        }
                        if (yearAvailable) {
                            description += ", " + year;
                        }
                    } else if (albumDescriptionAvailable) {
                        description += album;
                        if (yearAvailable) {
                            description += ", " + year;
                        }
                    } else if (yearAvailable) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, even when it is empty.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Installs a reloaded playlist in the service while keeping the current track: for a matching
     * but not identical playlist it finds the service's current item in the new list by item and
     * then by URI, and copies over the playback state.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.prepare();

                // The comparison uses the playlist field, which the receivers have already pointed
                // at newPlaylist before calling.
                if (!loadedPlaylist.isIdentical(playlist)) {
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist returns early and leaves the service's playlist
                        // untouched.
                        return;
                    }

                    int currentTrack = loadedPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is valid and its item matches
                    // what the service reports as current.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(loadedPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {

                        // try to find the current song and use that as the current position in the
                        // new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // replace the service's playlist object with the reloaded one
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache entries for each playlist row with the files in storage and the service's
     * playback state in the background; its activity field must be set before it runs, and a true
     * result makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194876 activity;

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean fileExists;
                // Sampled once per run, so a change in network state during the loop is not seen.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // get the current audio track
                boolean serviceBound = activity.audioService != null;
                boolean isCurrentPlaylist;
                AudioItem currentItem;
                int size;

                if (serviceBound) {
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist no row is treated as current, since
                    // the checks below also require isCurrentPlaylist.
                    currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(fileUrl);

                                // check for the online/offline cached status as that relates
                                // to the presence/absence of the files in phone storage
                                if (cacheItem.downloaded) {
                                    fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fileUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUrl,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // requeue queued downloads and "unstick" tracks shown as
                                // playing that aren't the current one
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are handed to the cache service again only
                                // while downloads are allowed, and never for live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(fileUrl,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(fileUrl,
                                         activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileUrl,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence checks run.
                    size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(fileUrl);
                                if (cacheItem.downloaded) {
                                    fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fileUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUrl,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a run that changed something and was not cancelled.
            boolean modified = (Boolean) result;
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    // show the changed cache states in the track list
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Called with the fetched info; it clears the fetch state, then on the handler's thread
     * removes the progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;

                    // Compared by reference, so only the very object StreamInfo.empty() returns is
                    // treated as "no info".
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator +
                                lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        shoutcast = "";
                        // A non-zero status is shown as online, zero as offline.
                        shoutcast += getString(
                                trackInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, 
						trackInfo.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty so onPrepareDialog hides those rows for
                    // stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI not equal to lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Reacts only while the service plays this playlist: state changes set buttons, time and
     * blinking and redraw the list, position changes move the seek bar and time, and text or error
     * broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message;
			
            // we can do things only if the current playlist is the one that the audio
            // service is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
			
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState stateId = AudioService.PlaybackState.valueOf(stateName);
				switch (stateId) {
					// Preparing already shows the pause button and resets the time to "0:00"
					// before playback begins.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing :
                        // refreshPlaybackUi also restarts the once-per-second time updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;

					case Stopped :
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is blanked on stop, while the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;

					case Paused :
                        // The time updater ends by itself once the service no longer reports
                        // playing, so only the blink is started here.
                        updatePlayPauseButtons(false);

						if (blinkTimer != null) {
                            blinkTimer.start();
                        }
						break;	
				}

				// tell the adapter to show the status of the currently playing track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String formattedTime = TimeFormatter.format(seekPosition);
                    setTimeText(formattedTime);
                } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(seekPosition);
                    setTimeText(formattedTime);
                }
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder; a non-empty text is
				// blanked while the service is stopped and a real title is shown.
				if (message != null && message.length() != 0) {
					if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
					}
				} else {
                    message = getString(R.string.no_track);
				}

				setTrackTitle(message);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do here
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Errors appear in the title slot; a missing message leaves the title unchanged.
				message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces this activity's list
	 * and, when the service was playing the old one or nothing, the service's too; a failed load
	 * starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist servicePlaylist;
            final boolean isPlayingPlaylist;

            if ("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist also counts.
                isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // The stored repeat mode applies only to loaded playlists; missing means OFF.
                repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				servicePlaylist = Radio194876_PlaylistManager.getCurrentPlaylist();

				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

                    setupAdapter();

					// The loaded playlist is saved again right after it is merged and shown.
					savePlaylist();

					if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
				}
			} else if ("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// autorecover
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // An expanded playlist always starts with repeat OFF, and it is not saved here
                // because the EXPAND Intent already asked for saving.
                repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				servicePlaylist = Radio194876_PlaylistManager.getCurrentPlaylist();

				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

                    setupAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no playlist was published.
                hideRefreshProgress();
			} else if ("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
			} else if ("com.renbelix.narodnamuzika.Radio194876.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				PlaylistStatus status = null;
				if (playlistStatus != null) {
					status = PlaylistStatus.valueOf(playlistStatus);
					// Only an expansion error re-enables refresh; load and save errors are
					// ignored.
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// re-enable the refresh action
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}
}
