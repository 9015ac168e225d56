/*
 * Shows one radio station's track list with play, pause and stop controls, and drives a bound
 * AudioService through start-service intents and local broadcasts. The playlist is either built
 * straight from resource arrays or, when those arrays call for expansion, loaded, expanded and
 * saved as a JSON file by Radio195636_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns back into the activity's playlist. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes each of these and saves the playlist. Track
 * info uses dialogs 2 and 3 fed by background tasks. Ringtone-type actions pass through
 * write-settings and storage permission steps before reaching SetRingtoneService.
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
 * Acts as its own click listener for the control buttons and as both listener interfaces of
 * PlaylistAdapter; refreshList passes this activity twice to the adapter constructor so row taps
 * and row context menus come back here.
 */
public class Radio195636 extends AndromoActivity implements View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent is reachable under
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * When true, refreshList and the audio service connection start track 0; refreshList does so
     * only if the service is stopped, or paused on another playlist, and both paths clear the flag
     * once they have acted. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation captured once in onCreate from the default display; stays -1 if no display
     * is returned.
     */
    private int initialRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader activeLoader;
	
	/**
	 * Builds share text from a track's metadata and always wraps it in the listening_to string, so
	 * a null item or an item with no title and no uri still yields that string with an empty
	 * argument. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
	 * followed by " " and the uri when hasShareableUri is true.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";
		
		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				// Build up the metadata text
				text = item.title;
				
				// Each flag means present and non-empty; a null and an empty string are treated
				// the same.
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				
				if(item.artist != null && item.artist.length() > 0) haveArtist = true;
				if(item.album != null && item.album.length() > 0) haveAlbum = true;
				if(item.year != null && item.year.length() > 0) haveYear = true;
				
				// The parenthesised part holds only the fields that are present, joined by ", ".
				// Artist and year give "(A, 1999)", album alone gives "(B)", and when none of the
				// three is present no parentheses are added.
				if(haveArtist || haveAlbum || haveYear) {
					text += " (";
					if(haveArtist) {
						text += item.artist;
						if(haveAlbum) {
							text += ", " + item.album;
						}
						if(haveYear) {
							text += ", " + item.year;
						}
					}
					else {
						if(haveAlbum) {
							text += item.album;
							if(haveYear) {
								text += ", " + item.year;
							}
						}
						else {
							if(haveYear) {
								text += item.year;
							}
						}
					}
					text += ")";
				}
				
				// The uri is appended only for items that report a shareable uri; the space is
				// added only when text already precedes it.
				if(item.hasShareableUri()) {
					if(text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else {
				// With no title, the uri alone stands as the text; the metadata fields are not
				// consulted on this path.
				if(item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		// An empty text still goes through the format string, so the result is never empty.
		return getString(R.string.listening_to, text);
	}

    /**
     * Asks the playlist manager service to load Radio195636_playlist.json, passing maxAgeMillis as
     * the oldest acceptable age. PlaylistManagerReceiver takes a PLAYLIST_LOADED broadcast to
     * adopt the result and answers PLAYLIST_NOT_LOADED by expanding the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.action.LOAD", null, this,
                Radio195636_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195636_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to the main handler
     * because it can be called from a task callback. On the main thread it drops progress dialog 3
     * so it is recreated on next use, fills the track info fields, resets the saved scroll offset
     * and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the shared StreamInfo.empty() instance counts as no metadata, since this is an
     * identity comparison. A status of 0 reads as offline. Artist, album and year are cleared so
     * values from an earlier file track are not shown for a stream.
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if(metadata != null && metadata != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title, e.g. "Station" + line separator twice + "Artist - Song"; an empty song
            // title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines are built: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, separated by the platform line separator
            // with no trailing one.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, whichever exist,
     * then stores its enum name under PLAYLIST_MODE so getPlaybackMode reads it back first. commit
     * writes synchronously. A null or empty message skips the toast, which is how the menu items
     * change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through audioService.setRepeatMode rather than the service playlist's field, and stores
     * the mode name under REPEAT_MODE, which the PLAYLIST_LOADED handler reads when a playlist is
     * reloaded. As with shuffle, a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves the positive and negative buttons, so it must branch on the which
     * argument; the cancel listener covers back-press and outside-tap dismissal, which reach
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service is on this activity's playlist,
     * otherwise play; exactly one of the two is visible whenever both buttons exist. Buttons are
     * looked up lazily because the controls are inflated into a stub.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed configuration value; returns false.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the name to a path and the file's existence decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml, including every non-null url while
     * lastBadHtml is null; a null url always yields false.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Delegates to TimeFormatter; the same formatting is used by the progress updates and position
     * broadcasts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state
    private void reconcilePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is identical to the activity's playlist field, the
                // index matching below is skipped and only the playback state is copied across.
                if(!servicePlaylist.isIdentical(playlist)) {
                    // A service playlist that is a different playlist altogether is left in place,
                    // and the method returns without handing anything to the service.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist by
                    // identity and then by uri; e.g. if the playing track moved from index 4 to 2
                    // after a reload, index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist, in which case the new playlist is
            // handed over without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for type 1, that the device has telephony; each failure
     * shows its own long toast and stops. The type must be 1, 2 or 4, since getRingtoneTypeName
     * throws for any other value.
     */
    private void setRingtone(int trackIndex, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone per getRingtoneTypeName, which needs a phone radio;
                    // notification and alarm sounds skip this check.
                    if(!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type are handed to SetRingtoneService;
                    // its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves the playlist's current index first so the playlist handed to the service is already
     * positioned on the chosen track. Nothing is started unless the adapter has an item at that
     * index and the service is bound.
     */
    private void playTrackFromList(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes refreshPlaybackUi, which sets the title only when this
            // reference is null, show the new now-playing text.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind; the UI refresh then happens in
            // onServiceConnected instead of here.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is kept in statusText as well as on screen so onSaveInstanceState can restore it
     * after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Fixed configuration value; the service connection passes it to setAutoStart.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode given to a freshly expanded playlist; a loaded playlist takes its repeat mode
     * from preferences instead.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Publishes an empty playlist shell through the manager's static setter before starting the
     * service, and sends the four resource array ids so the manager fills in the tracks;
     * SAVE_AFTER_EXPANDING asks it to write the JSON file itself. The refresh progress shown here
     * is hidden again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195636_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195636/radio_playlist_586937_236164_195636";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195636_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195636_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195636_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195636_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195636_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195636_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards, then scrolls
     * to the listIndex saved by savePlaylistState, defaulting to the top.
     */
    private void refreshList() {
        if(playlistView == null) {
            return;
        }
        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195636));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null) {
            // An explicit track from the starting intent wins over autoPlayPending and is consumed
            // on the first pass. The condition reads stopped, or paused and on another playlist;
            // e.g. with autoPlayTrack 2 and the service paused on a different station, track 2
            // starts.
            if(autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrackFromList(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves autoPlayPending as it is; the assignment below runs only
                // after one of the two autoplay branches.
                if(!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrackFromList(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file shared by the audio screens, separate from the activity-private file
     * behind getPreferences that holds list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE name, then the activity playlist's mode, then
     * the service's, then SEQUENTIAL. The saved string must be a ShuffleMode constant name, as
     * setShuffleMode writes it, because Enum.valueOf throws on any other name.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible (-1 from the layout
     * manager), plus the playlist's playback state and current index. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist counts as
     * the same one; most control and broadcast handling depends on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping so the blink cannot leave it hidden mid-cycle.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From Android M on, writing system settings needs a separate user grant; on older releases
     * this returns true, so requestWriteSettingsPermission is only reached on M and later.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator. Before the
     * options menu exists, progressWhenReady is set instead, and onCreateOptionsMenu replays the
     * call once the item is found.
     */
    private void updateRefreshMenu() {
        boolean pending;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu is not ready yet; show the progress once it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Resets both the bar, when it exists, and the time text to zero.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears progressWhenReady so a later menu creation does not restart the indicator.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is set only while
     * trackTitleView is null, i.e. after playTrackFromList or onStop cleared it.
     */
    private void refreshPlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress chain; without it each call
                    // would add another runnable that reschedules itself every second.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE request starts, so the
     * manager has the data to write to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.action.SAVE", null, this,
                Radio195636_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195636_playlist.json");
        Radio195636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is not consulted; canWriteSettings decides whether to resume the pending
	 * ringtone request with the stored type and track, or drop it.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
	        case 50:
	            if(canWriteSettings()) {
	                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
	                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex); 
	                }
	            }
	            else {
	                this.pendingRequestCode = -1;
	                this.pendingTrackIndex = -1;
	            }
	            break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop just send the service's action. Every branch except prev
     * and next does nothing while the service is unbound.
     */
    @Override
	public void onClick(View v) {
		if(v != null) {
			switch(v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Start playing, whether from stopped or paused state
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = 
						new Intent(audioService.getPlayAction(), null, this, 
								audioService.getClass());
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", 
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = 
						new Intent(audioService.getPauseAction(), null, this, 
								audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = 
						new Intent(audioService.getStopAction(),  null, this, 
								audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When the service is playing another playlist or none, prev and next only move
				// this playlist's cursor and redraw the list so the highlighted row follows;
				// nothing starts playing.
				if(isPlayingThisPlaylist()) {
					Intent prevIntent = 
						new Intent(audioService.getPreviousAction(), null, this, 
								audioService.getClass());
					startService(prevIntent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if(isPlayingThisPlaylist()) {
					Intent nextIntent = 
						new Intent(audioService.getNextAction(), null, this, 
								audioService.getClass());
					startService(nextIntent);
				}
				else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				if(this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
				        getString(R.string.audio_shuffle_is_on));
				}
				else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
	                    getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
				// repeat mode, or from OFF when no playlist exists.
				Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch(nextMode) {
				case OFF:
					// Set repeat one
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Set repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Set repeat off
					setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

    /**
     * Maps the type codes used by setRingtone to display names: 1 ringtone, 4 alarm, 2
     * notification. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
    	int resource;
    	
    	switch(type) {
    	case 1:
    		resource = R.string.ringtone;
    		break;
    	case 4:
    		resource = R.string.alarm_sound;
    		break;
    	case 2:
    		resource = R.string.notification_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return getString(resource);
    }

    @Override
    public void onItemClick(int trackId) {
        // Negative ids are ignored, so the adapter can report a tap with no track.
        if(trackId < 0) {
            return;
        }
        playTrackFromList(trackId);
        getEventName();
        getActivityTitleForAnalytics();
    }

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackId) {
	    // Invalid indexes get no menu entries at all. Every entry uses its action as the group id
	    // and the track index as the item id, the layout onContextItemSelected relies on.
	    if(playlist == null || !playlist.isValidIndex(trackId)) return;
	    
	    // Use the title of the selected track for the context menu header text
        final AudioItem item = playlist.getItem(trackId);
        
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(trackInfoDialogId, trackId, 0, 
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone radio; with the field initializers,
        // only share and track info are offered.
        if(ringtoneEnabled) {
            if(hasTelephony()) { 
                menu.add(ringtoneDialogId, trackId, 0, R.string.audio_context_menu_ringtone);
            }
        }
        
        if(notificationEnabled) {
            menu.add(notificationDialogId, trackId, 0, R.string.audio_context_menu_notification_sound);                
        }        

        if(alarmEnabled) {
            menu.add(alarmDialogId, trackId, 0, R.string.audio_context_menu_alarm_sound);
        }        
        
        if(shareEnabled) {
            menu.add(shareDialogId, trackId, 0, R.string.audio_context_menu_share);                
        }
	}

    /**
     * The item id carries the track index and the group id carries the action, as set up in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to super. Group
     * trackInfoDialogId is handled in the else branch below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        if(trackId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if(groupId != trackInfoDialogId) {
            Intent intent;
            switch(groupId) {
                case ringtoneDialogId:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            // Write-settings comes first, then storage. Request types 1, 2 and 3
                            // become setRingtone types 1, 2 and 4 once storage is granted.
                            requestStoragePermission(1, trackId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, trackId);
                        return true;
                    }
                    break;
                case notificationDialogId:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(2, trackId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, trackId);
                        return true;
                    }
                    break;
                case alarmDialogId:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(3, trackId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, trackId);
                        return true;
                    }
                    break;
                case shareDialogId:
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(trackId);
                            if(track != null) {
                                // When the track yields no text, the station name from
                                // StationNames stands in.
                                String text = formatNowPlaying(track);
                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Downloads the track and plays it when done. The play intent carries the playlist
                // id, manager prefix, optional title and a PendingIntent for reloading the
                // playlist file. Each PendingIntent gets its own IdGenerator request code, because
                // with flag 0 an existing PendingIntent matching the same intent and request code
                // would be returned with its old extras.
                case 11:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(trackId);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist p = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackId);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if(p != null) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio195636_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio195636_PlaylistManager.createLoadIntent(this,
                                    "Radio195636_playlist.json");
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download request goes to AudioCacheService as a started-service
                                // intent with the autoplay PendingIntent attached.
                                if(audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, autoplayIntent);
                                }
                                else {
                                    intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Queues a download with no autoplay. Like group 11, it applies only to
                // downloadable tracks that are not live streams.
                case 12:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(trackId);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                                return true;
                            }
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackId);
                        if(track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackFromList(trackId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track; otherwise the click has no effect.
                case 16:
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // Stops playback first if the row is the current track, then resets its stored
                    // progress to 0 and redraws the list. Like every break in this switch, falling
                    // through leads to the final return true, so the event still counts as
                    // handled.
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackId), 0);
                            }
                            changed = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackId), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the track, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(trackId);
                        if(track != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteFile(track.uri);
                                return true;
                            }
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else if(playlist != null) {
            AudioItem track = playlist.getItem(trackId);
            if(track != null) {
                track.type.isLiveStream();
                gettingTrackInfoItem = track;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195636_activity_title);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio" + "_event").toLowerCase();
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
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the controls and list, restores track-info and menu state from the bundle, then
	 * either starts loading or expanding the playlist or builds it from resources at once. Service
	 * binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = 
		LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio195636_activity_title);
		
		// Inflate the music controls into the stub
        ViewStub stub = 
            (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the id declared in the inflated layout instead of assigning the stub's
            // inflated id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            
            View inflated = stub.inflate();
            if (inflated == null) {
                // If the view could not be inflated, let's hide the stub to avoid 
                //  having an empty section sitting on the UI
                stub.setVisibility(View.GONE);
            }
        }
        
        // Get button references and perform initial setup
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // Set up track list
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the whole list when only adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		// Filled once per instance; a default index is looked up only while still -1.
		if(stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		
        boolean restoringTrackInfo;
        
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.
                getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.
                getString(KEY_LAST_BAD_HTML);
            gettingTrackInfoItem = 
                (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch that was in progress counts as restoring track info, which makes the
            // playlist load below use a max age of 0.
            if(gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            
            trackInfoTitle = 
                savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = 
                savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = 
                savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = 
                savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
	        trackInfoShoutcast = 
	            savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = 
                savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            
            // The saved status text is pushed back into the title view at once, before any service
            // broadcast arrives.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressWhenReady = 
            	savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = 
            	savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = 
                savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        
		Intent startingIntent = getIntent();
		// The autoplay extra is read only on a fresh launch; after recreation the same starting
		// intent is still present, and reading it again would restart the track.
		if(startingIntent != null && savedInstanceState == null) { 
			autoPlayTrack = startingIntent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
			
			startingIntent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}
		
        autoPlayPending = false;
        // Starts new work only when the manager has no load or expand underway. An expandable
        // playlist is loaded from its JSON file; otherwise it is built synchronously from
        // resources and shown at once.
        if(!Radio195636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
				R.array.Radio195636_track_types, 
				R.array.Radio195636_track_files);
			if(playlistExpandable) {
	            needRefresh = true;
	            
                // Playlist data up to one day old is accepted
                long maxAgeMillis = 60*60*24*1000;
                if(showingTrackInfo || restoringTrackInfo) {
                    // A max age of 0 is used while track info is being shown or fetched
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
			}
			else {
				// Set up the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195636/radio_playlist_586937_236164_195636";
				Playlist.PlaylistExpander tracks = expander.withResources(this, 
						R.array.Radio195636_track_files, 
						R.array.Radio195636_track_titles, 
						R.array.Radio195636_track_descriptions, 
						R.array.Radio195636_track_types);
				// The shuffle mode follows saved preferences and repeat always starts OFF here.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle or not, based on preferences
				tracks.shuffleMode = getPlaybackMode();
				// Start with repeat off
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else {
            // A load or expand is already queued; on a fresh launch pick up the
            //  expandable flag here, otherwise it was restored from the bundle above
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio195636_track_types, 
                    R.array.Radio195636_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Show the refresh progress while expanding
            if(Radio195636_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
		}
		
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LinearLayout adLayout = 
            (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads go into the content layout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, adLayout);
                
        // Remember the initial display rotation
        Display disp = 
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if(disp != null) {
            this.initialRotation = disp.getRotation();
        }        
        
        // -1 makes applyToolbarColor take its color from the toolbar theme.
        this.applyToolbarColor(-1);
	}

    /**
     * Dialog 2 inflates the track info layout once and keeps it in trackInfoView for
     * onPrepareDialog to fill; OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate spinner shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
        	case 2:
        		{
                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because it's going in the dialog
                    this.trackInfoView = 
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = 
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }                                
                            }).
                            create();
	            
        		}
        		break;
        	case 3:
        		{
        			ProgressDialog progress = new ProgressDialog(this);
        			progress.setMessage(getString(R.string.getting_track_info));
        			progress.setIndeterminate(true);
        			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling only acts while a task exists. removeDialog discards the
							// instance so the next showDialog(3) builds a fresh one.
							if(trackInfoTask != null) {
						        trackInfoTask.cancel(true);
						        trackInfoTask = null;
						        gettingTrackInfoItem = null;
						        removeDialog(3);
							}
						    
						}

        			});
        			dialog = progress;
        		}
        		break;
        	default:
        		// Call super
        		dialog = super.onCreateDialog(id);
        		break;
        }
        
        return dialog;
    }    
    
	/**
	 * The share item is pinned to the action bar when enabled. The refresh item is kept only when
	 * needRefresh is set; its reference is stored so updateRefreshMenu and hideRefreshProgress can
	 * toggle its progress view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed, including one restored from
            // the saved bundle.
            if(progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class receives the inflater and the menu; its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	
		LinearLayout adLayout = 
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
	    // Cancelling the task and clearing the item keeps a late callback from showing dialogs for
	    // a destroyed activity.
	    if(this.trackInfoTask != null) {
	        this.trackInfoTask.cancel(true);
	        this.trackInfoTask = null;
	    }
	    this.gettingTrackInfoItem = null;
	    
	    this.audioService = null;
	    
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch(item.getItemId()) {
		case R.id.share:
			{
			    // Share text prefers the service's now-playing text unless it is the no_track
			    // placeholder, adds the current item's shareable uri, falls back to the playlist's
			    // current track, and finally to the station name.
			    String nowPlayingText = "";
			    
			    if(audioService != null && audioService.hasCurrentTrack()) {
			        String ptext = audioService.getNowPlayingText();
			        
			        if(ptext != null && ptext.length() > 0) {
    			        if(!ptext.equals(getString(R.string.no_track))) {
    			            nowPlayingText = getString(R.string.listening_to,
    			                ptext);
    	                }
			        }

    	            AudioItem serviceItem = audioService.getCurrentItem();
    	            if(serviceItem != null) {
	    	            if(serviceItem.hasShareableUri()) {
	    	                if(nowPlayingText.length() > 0) {
	    	                    nowPlayingText += " ";
	    	                }
	    	                nowPlayingText += serviceItem.uri;
	    	            }	                
    	            }
			    }
			    else if(playlist != null && playlist.getCurrentIndex() != -1) {
			        nowPlayingText = this.formatNowPlaying(playlist.getCurrentItem());
			    }
			    
			    if(nowPlayingText.length() == 0) {
			        nowPlayingText = getString(R.string.listening_to, 
			            StationNames.getName(this, stationIndex));
			    }

	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain"); 
	            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	            startActivity(shareIntent);
	            consumed = true;			    
			}
			break;
        case R.id.refresh:
		    {
                // The list position is saved before expanding so the restored scroll matches what
                // was on screen.
                this.savePlaylistState();
                
		        this.expandPlaylist();
		        
                getEventName();
                getActivityTitleForAnalytics();
        
		        consumed = true;
		    }
        	break;
		case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = 
                    new Intent(audioService.getStopAction(),  
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
		    consumed = true;
			break;
		// The shuffle items leave consumed false, so they are also passed to super and its result
		// is returned.
		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
		    if(playlist != null) {
		        setRepeatMode(Playlist.RepeatMode.OFF, null);
	            consumed = true;
		    }
			break;
		case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
			break;
		case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
			break;
		// Always shows the no-current-track toast and consumes the item.
		case R.id.goto_current_track:
	        // Show toast informing user we have no current track
	        Toast.makeText(this, R.string.no_current_track, 
	            Toast.LENGTH_LONG).show();
	        consumed = true;
	        break;
		}
		
		if(!consumed) {
			// Not handled in this activity; call super
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs on every pause so list position and track state are stored even if the process is
		// later killed.
		this.savePlaylistState();
		
		this.retainingInstance = false;
	}

    /**
     * Dialog 2 is filled only while showingTrackInfo is set. Dialog 3 starts the fetch that suits
     * the track: a stream, a packaged asset or a remote file.
     */
    @Override
    protected void onPrepareDialog(int audioDialogId, Dialog dialog) {
        super.onPrepareDialog(audioDialogId, dialog);
        
        switch(audioDialogId) {
        	case 2:
        		if(this.showingTrackInfo) {
        		    if(this.trackInfoView != null) {
                        TextView text = 
                            (TextView)this.trackInfoView.findViewById(R.id.title_text);
                        if(text != null) {
                            // An empty or null title falls back to the track_has_no_title string,
                            // so the title line always shows.
                            if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            }
                            else {
                                text.setText(R.string.track_has_no_title);
                            }
                        }
                        
                        // Each section has a heading, a line and a text view, all shown or all
                        // hidden together according to whether its value is non-empty; artist,
                        // album, year, stream status and description follow the same pattern.
                        View line = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line2 = this.trackInfoView.findViewById(R.id.artist_line);
                        text = 
                            (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }
                            if(text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if(text != null) {
                                text.setVisibility(View.GONE);
                            }                            
                        }

                        line = this.trackInfoView.findViewById(R.id.album_heading);
                        line2 = this.trackInfoView.findViewById(R.id.album_line);
                        text = 
                            (TextView)this.trackInfoView.findViewById(R.id.album_text);
                        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }                           
                            if(text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if(text != null) {
                                text.setVisibility(View.GONE);
                            }                              
                        }   

                        line = this.trackInfoView.findViewById(R.id.year_heading);
                        line2 = this.trackInfoView.findViewById(R.id.year_line);
                        text = 
                            (TextView)this.trackInfoView.findViewById(R.id.year_text);
                        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }                          
                            if(text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if(text != null) {
                                text.setVisibility(View.GONE);
                            }                              
                        }           
      
                        line = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        line2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        text = 
                            (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }                          
                            if(text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if(text != null) {
                                text.setVisibility(View.GONE);
                            }                              
                        }          
        		        
                        line = this.trackInfoView.findViewById(R.id.description_heading);
                        line2 = this.trackInfoView.findViewById(R.id.description_line);
                        text = 
                            (TextView)this.trackInfoView.findViewById(R.id.description_text);
                        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }                          
                            if(text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                
            	                // Scrolling is posted so it runs after the dialog lays out its
            	                // content; an immediate scrollTo would be clamped against a view
            	                // not yet measured.
            	                final ScrollView scrollView = 
            	                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            	                if(scrollView != null) {
                    				scrollView.post(new Runnable() {
                    				    @Override
                                		public void run() {
                                		    scrollView.scrollTo(0, trackInfoScrollY);
                                		}
                            		});
            	                }
                                
                            }
                        }
                        else {
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if(text != null) {
                                text.setVisibility(View.GONE);
                            }                              
                        }
        		    }
        		}
        		break;
        	case 3:
        	    {
        	        // A live stream whose uri differs from lastBadHtml is queried over the
        	        // network; a stream matching lastBadHtml shows only the item's own data
        	        // through an empty StreamInfo.
        	        final AudioItem item = this.gettingTrackInfoItem;
        	        if(item != null) {
            	        // If this is a stream that has changed from the last, attempt
            	        //  to get track info from the stream
        	            if(item.type.isLiveStream()) {
            			    if(this.differsFromLastHtml(item.uri)) {
            				    this.gettingTrackInfoItem = item;
                                
                                TrackInfoTask.Listener cb = 
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(StreamInfo metadata) {
                                            showTrackInfo(item, metadata);
                                        }
                                    };
                                StreamInfoTask task = new StreamInfoTask(cb);
                                this.trackInfoTask = task;
                                task.execute(new String[] { item.uri });
                                return;
                		    }
                            // Show the data we have in the item
            			    this.showTrackInfo(item, StreamInfo.empty());
            			    return;
        	            }
	            	    
    	                // Not a stream, therefore only the static information
    	                //  available for the local or remote file can be displayed
	            	    this.gettingTrackInfoItem = item;
                        TrackInfoCallback cb = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null info gives null for every field, so the title falls back
                                // to the item's title and artist, album and year sections are
                                // hidden.
                                final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        
                        // Asset paths are relative to the playlist folder when one is set; e.g.
                        // folder "f" and uri "a.mp3" open "f/a.mp3".
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            this.trackInfoTask = task;
                            try {
                                String trackName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                
                                if(folder != null &&
                                        !"".equals(folder)) {
                                    
                                    trackName = folder + "/" + trackName;
                                }
                                
                                task.execute(
                                    new AssetFileDescriptor[] { getAssets().openFd(trackName) });
                                return;
                            } 
                            catch (IOException e) {
                                // The asset named by the playlist could not be opened
                                e.printStackTrace();
                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog falls back to the item's own data on the main
                                // thread.
                                this.trackInfoTask = null;
                                this.gettingTrackInfoItem = null;
                                if(mainHandler != null) {
                                	mainHandler.post(new Runnable() {
                                	    @Override
										public void run() {
                                    		removeDialog(3);
		                                    showTrackInfo(item, StreamInfo.empty());
										}
                                	});
                                }
                                return;
                            }
                        }
                        // Any other track is treated as remote and its uri is handed to
                        // RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(cb);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
        	        }
        	        // With no item there is nothing to fetch; the removal is posted so it runs
        	        // after this prepare call returns.
        	        if(mainHandler != null) {
	        	    	mainHandler.post(new Runnable() {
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

    /**
     * Returns the base class result; nothing is changed in the menu here.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;

		if(!super.onPrepareOptionsMenu(menu)) {
			result = false;
		}
		
		return result;
	}

    /**
     * Request codes 1, 2 and 3 are the types passed to requestPermissions and map to setRingtone
     * types 1, 2 and 4. The track comes from pendingTrackIndex because the result does not carry
     * it. A denial or an empty result shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
                        int[] grantResults) {
        switch(permsRequestCode){
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 
                        PackageManager.PERMISSION_GRANTED){
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 
                        PackageManager.PERMISSION_GRANTED){
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 
                        PackageManager.PERMISSION_GRANTED){
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
            	// Call to super
            	super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
        }

        // Whether successful or not, we can reset the pending request and track index
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are checked. An EXPANDED status triggers a new expansion and SAVED
     * reloads the file with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if(playlistExpandable) {
            AdManager.refresh();
    
            PlaylistStatus status = Radio195636_PlaylistManager.readStatus(this);
            
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(60*60*24*1000);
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

	/**
	 * Marks that the activity is being recreated with retained state; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    this.retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	// Save current state so that when activity is reinitialized, e.g. when the
	//  device is rotated, it can restore references 
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if(this.gettingTrackInfoItem != null) {
            savedInstanceState.
                putParcelable(KEY_GETTING_TRACK_INFO, 
                    gettingTrackInfoItem);
        }
        savedInstanceState.
            putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.
            putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && this.trackInfoView != null) {
            View scrollView = 
                this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        savedInstanceState.
            putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.
            putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.
            putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.
            putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.
            putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.
            putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        savedInstanceState.
        	putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.
            putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.
            putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        savedInstanceState.
            putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, then binds the audio service once; bindRequested blocks a
     * second bind before the connection callback arrives. Receivers are registered only when null,
     * pairing with onStop, which nulls them after unregistering.
     */
    @Override
    protected void onStart() {
		super.onStart();			

        PlayerType pref = PodcastPreferences.getPlayerType(this);
        this.playbackMode = pref;
		
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever not yet connected.
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		if(audioServiceReceiver == null) {
			// Register the local broadcast receiver
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if(setRingtoneReceiver == null) {
            // Register the local broadcast receiver
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }            
        }
        
        this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
        super.onStop();
        
        boolean needExplicitSave = false;
        
        // A save is requested only for expandable playlists and only when the manager is not
        // already saving or expanding, which would write the file anyway.
        if(playlistExpandable && !Radio195636_PlaylistManager.isSavingOrExpanding(this)) {
            needExplicitSave = true;
        }
        
        if(needExplicitSave) {
            this.savePlaylist();
        }
        
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
		
		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if(setRingtoneReceiver != null) {
            // Unregister the local broadcast receiver
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }        

		// Stops the once-a-second progress chain while the screen is not visible.
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Ensure these references are pulled down until rebinding is underway
		trackTitleView = null;
		seekBar = null;	
		this.stopBlinking();
		
		this.hideRefreshProgress();
	}

    /**
     * A swatch color of -1 means none; the controls background is then left as it was, and the
     * toolbar color is applied either way.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchColor, 
						int lightSwatchColor) {
		
		if(swatchColor != -1) {
			this.swatchColor = swatchColor;
			
			// Set the background color for the music controls
			LinearLayout layout = (LinearLayout)findViewById(
					R.id.music_controls);
			if(layout != null) {
                layout.setBackgroundColor(
				this.swatchColor);
			}
		}
		
		applyToolbarColor(lightSwatchColor);
	}	

    @Override
	protected void onUserLeaveHint() {
	    
	}	

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no request. Together these hold the action type and track across the permission
	 * dialog, the system settings screen and the permission callback, and every outcome resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    
    /**
     * Records the request, then either acts at once when storage write is already granted, shows a
     * rationale dialog before asking, or asks directly. In both asking paths the type doubles as
     * the request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        if(ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                    PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                            DialogInterface dialog, int which) {
                            switch(which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio195636.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                        }
                            
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                });
            } 
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } 
        else {
            // Permission already held: the request is carried out here and the pending values are
            // cleared without any callback.
            switch(type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;                    
            }
            
            // Whether we succeeded or not, we can reset the pending request and track index
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }	

    /**
     * Opens the system screen that grants write-settings to this package, with request code 50, so
     * onActivityResult can resume the stored request. Declining or cancelling the confirm dialog
     * clears the stored request.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.
                                ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        });
    }	

	/**
	 * Single toast reused by showToast; created on first use.
	 */
	private Toast toast = null;
	/**
	 * Starting colors; applyToolbarColor replaces them from the theme or a swatch.
	 */
	private int defaultColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    
    /**
     * A color of -1 takes the text color of the toolbar_theme attribute when that attribute
     * resolves, and leaves defaultColor unchanged when it does not. The play, pause and stop icons
     * and the title and time text are all tinted with defaultColor; toolbarTextColor is derived
     * from it as the theme's accent.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int fontColorResId = ThemeUtils.
                resolveAttr(this, R.attr.toolbar_theme);
            if(fontColorResId != 0) {
                Context fontColor = ThemeUtils.
                    getThemedContext(this, fontColorResId);
                this.defaultColor = ThemeUtils.
                    getTextColor(fontColor);
            }
        }
        else {
            this.defaultColor = color;
        }
        
        this.toolbarTextColor = this.defaultColor;
        
        int fontColorResId = ThemeUtils.
            resolveAttr(this, R.attr.toolbar_theme);
        if(fontColorResId != 0) {
            Context fontColor = ThemeUtils.
                getThemedContext(this, fontColorResId);
            this.toolbarTextColor = 
                ThemeUtils.getAccentColor(fontColor, this.defaultColor);
        }
        
        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView)findViewById(R.id.track_title);
        if(tview != null) {
            tview.setTextColor(this.defaultColor);
        }
        tview = (TextView)findViewById(R.id.time_current);
        if(tview != null) {
            tview.setTextColor(this.defaultColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if(image != null) {
            image.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }    
	
	/**
	 * serviceBound tracks the audio service connection; bindRequested covers the gap between
	 * bindService and onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connection, refreshes the controls, starts the blink if this playlist is paused, then
	 * settles whose playlist wins. A non-empty service playlist that is the same one replaces the
	 * activity's instance; an empty or absent one receives the activity's playlist. Autoplay runs
	 * last, an intent track before a pending track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			isTimeTextEnabled();
		    // This will reset all button states
            refreshPlaybackUi();
            
            // If audio in this playlist is paused, blink the time display
            if(audioService != null && isPlayingThisPlaylist()) {
            	if(audioService.getState() == AudioService.PlaybackState.Paused) {
        			startBlinking();
            	}
            }
            
            if(playlist != null && audioService != null) {
                // Get playlist from service, if defined there
                Playlist p = audioService.getPlaylist();
                // A playlist with no tracks is treated like none, so the activity's playlist
                // replaces it.
                if(p != null && p.size() != 0) {
                    if(playlist.isSamePlaylist(p)) {
                        // Use the service's instance of this playlist
                        playlist = p;
                        
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        
                        // Refresh the list with current data
                        PlaylistAdapter adapter = 
                            (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // Service has no playlist, or the instance it has has no tracks;
                    //  set it to this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();

                // Start playing the track requested by the starting intent
                if(autoPlayTrack >= 0) {
                    playTrackFromList(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending) {
                    playTrackFromList(0);
                    autoPlayPending = false;
                }
            }
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
    private boolean cacheBound;
    /**
     * On connection, selects audio_cache.dat as the working cache file and merges
     * Radio195636_cache.dat into it, so entries from the screen's own file join the shared one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195636_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            
            activeLoader = null;
            isCacheEnabled();
        }
        
    };	
    
	/**
	 * Each tick flips textBlinkState and shows or hides the time text, so paused time flashes on
	 * and off; startBlinking and stopBlinking drive it.
	 */
	private BlinkTimer blinkTimer = 
		new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if(currentTimeView != null) {
				    if(textBlinkState) {
	                    currentTimeView.setVisibility(View.VISIBLE);
				    } 
				    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
				    }
                    textBlinkState = !textBlinkState;
				}
			}
	});

	/**
	 * Finds the time view lazily, because the controls are inflated later and the reference is
	 * cleared in onStop.
	 */
	private void setTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }        
	}
	
	/**
	 * Created with the activity on the main thread; task callbacks post their UI work through it.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
	 * by itself when playback stops. Without a seek bar only the time text changes; with one, the
	 * bar's progress follows the position too.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Updating the position/playhead on the seek bar...
			if(Radio195636.this.audioService != null) {
				// If the seekbar isn't around, this is a simple time
				//  text update; otherwise, a full seek update
				if(Radio195636.this.seekBar == null) {
					isTimeTextEnabled();
					int position = Radio195636.this.audioService.getPosition();
					if(position != -1) {
						Radio195636.this.setTimeText(formatTime(position));
					}
					else {
						Radio195636.this.setTimeText("0:00");
					}
					
					if(Radio195636.this.audioService.isPlaying()) {
						Radio195636.this.currentTimeView.
							postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = Radio195636.this.audioService.getPosition();
					if(position != -1) {
						Radio195636.this.seekBar.setProgress(position);
						Radio195636.this.setTimeText(formatTime(position));
					}
					else {
						Radio195636.this.seekBar.setProgress(position);
						Radio195636.this.setTimeText("0:00");
					}
					
					if(Radio195636.this.audioService.isPlaying()) {
						Radio195636.this.seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the values must stay
	 * matched between the two, and changing one orphans state saved under the old value.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; 

	/**
	 * Menu progress and expandability flags, and the status text, saved alongside the track info
	 * keys.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Optional intent extra naming a track index to play on first launch; onCreate reads it with a
	 * default of -1.
	 */
	private static final String INTENT_EXTRA_AUTO_PLAY_TRACK =
	    "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION =
        "fromNotification";	
	
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * -1 until onCreate reads the default station index.
     */
    int stationIndex = -1;
    
// Constants
	private static final int ringtoneDialogId = 1;
	/**
	 * Group ids tag context menu items with their action, together with ringtoneDialogId above;
	 * onContextItemSelected switches on the group id and reads the track index from the item id.
	 */
	private static final int notificationDialogId = 2;
	
    private static final int alarmDialogId = 3;
    private static final int shareDialogId = 4;
    
    private static final int trackInfoDialogId = 6;  
    
    /**
     * Last title text set; saved across recreation and compared with no_track to tell a real title
     * from the placeholder.
     */
    private String statusText;
    
    /**
     * Null until cacheConnection connects; context menu actions fall back to started-service
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists produced by the manager. A loaded playlist takes its repeat mode from
     * preferences and is saved again; an expanded one uses the default repeat mode and ends the
     * refresh progress. PLAYLIST_NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handOver = false;
            if("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver is decided before playlist is replaced, because it compares the
                // service's playlist with the activity's previous one.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    handOver = true;
                }
                SharedPreferences preferences = getAudioPreferences();
                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // A missing REPEAT_MODE means OFF; a stored name must be a RepeatMode constant,
                // since valueOf throws otherwise.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loaded = Radio195636_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
                    refreshList();
                    // Publishes the adopted playlist and asks the manager to write it to the same
                    // JSON file.
                    savePlaylist();
                    if(handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    handOver = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist expanded = Radio195636_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
                    refreshList();
                    if(handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            if(!"com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195636.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by ending the refresh progress; saving and loading errors are
                // left alone.
                String statusExtra = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
			isCacheEnabled();
		}
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name, since valueOf throws on a null
                // or unknown value.
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked while the no_track placeholder stays.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
            if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isTimeTextEnabled();
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string; a real title arriving while the
                // service is stopped and a real title is already shown blanks the title instead.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if(!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cache files and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Radio195636 activity;

        /**
         * With the audio service bound, each cached entry gets its downloaded flag matched to its
         * file, queued downloads are re-enqueued when downloads are allowed, and stale playing or
         * streaming states become STOPPED. The current track's state then follows the player.
         * Without the service, only the file checks run. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead, so no
                    // row is treated as current.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry whose file is gone is marked uncached.
                                // A DOWNLOADED but uncached entry
                                // becomes cached if the file exists, and NONE otherwise.
                                if(cacheItem.downloaded) {
                                    if(!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if(networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if(playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps the
                                    // state it already has.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    if(activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether any cache state changed and the list needs a
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
// Fields
	private int swatchColor;
	/**
	 * Set in playbackConnection and cleared in onDestroy; every use checks it for null because
	 * binding is asynchronous.
	 */
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Replaced by the service's instance when the two are the same playlist, and by each playlist
	 * the manager loads or expands.
	 */
	private Playlist playlist;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Null before the options menu is created and whenever the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item; set for expandable playlists and saved across recreation.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	protected RecyclerView playlistView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * True while dialog 2 is meant to be visible; decides whether onPrepareDialog fills it and
	 * whether its scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Context menu feature switches; only share and the share menu item are on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, restored after layout in onPrepareDialog and reset to
	 * 0 for each new track.
	 */
	int trackInfoScrollY;
	
    /**
     * Values shown by dialog 2, filled by setTrackInfo or a TrackInfoCallback and saved across
     * recreation; null or empty values hide their sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;   
    
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * -1 means no pending request; an index is consumed by refreshList or the service connection,
	 * whichever runs first.
	 */
	int autoPlayTrack = -1;
	
	/**
	 * Non-null while a track info request is pending; saved as a parcelable so onCreate knows a
	 * fetch was underway.
	 */
	AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastHtml; a stream uri equal to it skips the network lookup. volatile
     * makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    
	/**
	 * Visibility the next blink tick applies; flipped on every tick.
	 */
	private boolean textBlinkState = false;
	
}
