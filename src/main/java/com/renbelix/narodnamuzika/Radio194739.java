/*
 * Runs a radio playlist screen. It gets its playlist from a playlist manager service, lists it in
 * a RecyclerView and drives playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. onStart binds the audio and cache services and registers three
 * broadcast receivers, and onStop saves the playlist and undoes all of that, so receiver updates
 * arrive only between the two. AudioServiceReceiver keeps the title, time, seek bar and play/pause
 * buttons in step with the service. Track info is fetched by a background task behind dialog 3 and
 * shown in dialog 2. Setting a track as a sound goes through permission requests keyed by
 * pendingRequestCode.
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

public class Radio194739 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingConfig;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch colour other than -1 received in onToolbarSwatchReady, painted as the music
     * controls background.
     */
    private int toolbarSwatchColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors the last text given to setTrackTitle. It is saved under "StatusText" so the title
     * survives recreation, and it is compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate picks the default station index; the share actions use it to build a
     * station-name fallback text.
     */
    int stationIndex = -1;

    private Playlist playlist;

    /**
     * Sound code 1 (ringtone), 2 (notification) or 3 (alarm) waiting on a permission answer. The
     * same number is used as the permission request code, so onRequestPermissionsResult can map it
     * back; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * List index of the track that will become the sound once permission arrives; -1 when nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Looked up lazily. It is set back to null in playTrackAt and onStop, which makes
     * updateNowPlayingUi fetch the title from the service again.
     */
    private TextView trackTitleView;

    private TextView timeCurrentView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Initial colour kept only until applyThemeColors runs at the end of onCreate.
     */
    private int textColor = -536870913;

    /**
     * Accent colour derived from the toolbar theme in applyThemeColors; falls back to textColor
     * when no toolbar theme resolves.
     */
    private int tintColor = -536870913;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; decides whether
     * playTrackAt binds or just refreshes the UI.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so onStart does not issue a second bind while the first connection is
     * still pending; cleared in onStop once the service was bound.
     */
    private boolean serviceBinding = false;

    private AudioService audioService;

    private boolean cacheServiceBound;

    /**
     * Set from the cache service binder in cacheConnection; any code that uses it checks it for
     * null first, since the bind completes asynchronously.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheObserver;

    /**
     * Background reconciliation task; onStop cancels it so it does not outlive the screen's
     * visible phase.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * branches of onContextItemSelected; with these initial values only the share and track-info
     * entries are offered.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Flipped on every blink tick; true means the next tick makes the time text visible.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, which
     * is the UI thread for an activity.
     */
    private final Handler handler = new Handler();

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
     * available.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh was requested before the menu item existed; onCreateOptionsMenu then
     * expands the action. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * Decides whether the refresh menu item is kept; true only for an expandable playlist.
     */
    private boolean refreshAvailable;

    /**
     * When true, the next adapter refresh or service connection starts track 0 if the service is
     * idle. onCreate resets it to false.
     */
    private boolean needsRefresh;

    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog is meant to be showing. The dialog's OK and cancel
     * listeners clear it, and it is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track-info text. It is captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings feed the sections of dialog 2. An empty or null value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Non-null means dialog 3 should start or restart a fetch;
     * it is saved as "GettingTrackInfo" so the fetch resumes after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile because it can be read off the UI thread. When a live stream's uri equals this
     * value, onPrepareDialog skips the network fetch and shows empty stream info instead.
     */
    volatile String lastFailedHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service. It controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index passed in the launching intent as "AutoPlayTrack". It is used once, by the service
     * connection or the adapter refresh, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. For title "Song", no album, artist "Band" and year
     * "1999" the inner text is "Song (Band, 1999)", followed by a space and the uri when the item
     * has a shareable uri. Without a title the uri alone is used, and with neither the inner text
     * is empty. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist and year is
                // non-empty, and the parts are joined with ", ".
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // No title: the share text falls back to the raw uri, or stays empty when the uri
                // is null or empty as well.
                String source = item.uri;
                if(source != null && source.length() > 0) {
                    source = item.uri;
                    text = source;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * ringtoneType here is the sound code 1, 2 or 3, not a RingtoneManager constant. With storage
     * permission already granted it sets the sound at once and clears the pending pair. Otherwise
     * it asks for permission, after showing a rationale dialog first if the platform suggests one.
     * The code doubles as the request code, which onRequestPermissionsResult maps back to a sound
     * type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int pendingTrackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission using the stored pending code. Cancel, any other
                // button or dismissing the dialog drops the pending request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio194739.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, Radio194739.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio194739.this.pendingRequestCode = -1;
                                Radio194739.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio194739.this.pendingRequestCode = -1;
                                Radio194739.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194739.this.pendingRequestCode = -1;
                        Radio194739.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly, and the pending fields
                // stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, ringtoneType);
            }
        } else {
            // Permission already held: the codes 1, 2 and 3 map to the ringtone, notification and
            // alarm types of RingtoneManager; any other code does nothing.
            switch(ringtoneType) {
                case 1: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting a saved copy no older than
     * maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.LOAD", null, this, Radio194739_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194739_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completes a track-info fetch. Pending state is cleared first so a later save no longer marks
     * a fetch as running. The UI work is posted to the handler because the listener may run off
     * the UI thread. Inside it the progress dialog 3 is removed, the trackInfo fields are filled
     * and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTrackItem = null;
        this.trackInfoTask = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio194739.this.removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() is compared by reference, as a sentinel. Only a real
                    // result adds the description and the online, listener and bitrate lines.
                    if(info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a non-empty song title, the dialog title becomes the item title, a
                        // blank line, then the song title, for example "Station", empty line,
                        // "Artist - Song".
                        if(info.getSongTitle().length() > 0) {
                            Radio194739.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Radio194739.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online label. The listener counts and
                        // bitrate are formatted into resource strings and joined with the platform
                        // line separator.
                        shoutcast = Radio194739.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                Radio194739.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                Radio194739.this.getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                Radio194739.this.getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                Radio194739.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio194739.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Radio194739.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for every item shown through this path.
                    Radio194739.this.trackInfoArtist = "";
                    Radio194739.this.trackInfoAlbum = "";
                    Radio194739.this.trackInfoYear = "";
                    Radio194739.this.trackInfoDescription = item.description;
                    // A fresh result starts scrolled to the top; only a restored dialog keeps its
                    // old scroll position.
                    Radio194739.this.trackInfoScrollY = 0;
                    Radio194739.this.showingTrackInfo = true;
                    Radio194739.this.showDialog(2);
                    Radio194739.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playback is reported and the service is on this screen's
     * playlist; in every other case the play button shows. For example, a service playing another
     * screen's playlist leaves play visible here.
     */
    private void updatePlayPauseVisibility(boolean playPauseEnabled) {
        boolean hasPlayPause = playPauseEnabled && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(hasPlayPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(hasPlayPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri, and false when the uri equals the last failed one, so that uri is not
     * fetched again.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastFailedHtml);
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The mode is set on the activity's playlist and also on the service's playlist, which may be
     * a different object, so both agree. It is then stored under PLAYLIST_MODE, which
     * getShuffleMode reads first. commit writes synchronously before the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleToastString) {
        Playlist playlistToUpdate = this.playlist;
        if(playlistToUpdate != null) {
            playlistToUpdate.shuffleMode = shuffleMode;
        }
        playlistToUpdate = null;
        if(this.audioService != null) {
            playlistToUpdate = this.audioService.getPlaylist();
        }
        if(playlistToUpdate != null) {
            playlistToUpdate.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(shuffleToastString != null && shuffleToastString.length() > 0) {
            this.showToast(shuffleToastString);
        }
    }

    /**
     * Repeat mode goes through the service's setter, is set on the activity playlist and is stored
     * under REPEAT_MODE, which PlaylistManagerReceiver applies to each freshly loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatToastString) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        Playlist p = this.playlist;
        if(p != null) {
            p.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(repeatToastString != null && repeatToastString.length() > 0) {
            this.showToast(repeatToastString);
        }
    }

    // True when the cache service knows a local file for this name and it exists on disk.
    private boolean isSetRingtoneAvailable(String uri) {
        // Also runs on the background thread of PlaylistCacheSyncTask, where a false result makes
        // the task clear or reset the cache entry's downloaded state.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues with
     * setRingtoneWithPermission using the stored pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int pendingTrackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio194739.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio194739.this.pendingRequestCode = -1;
                        Radio194739.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Radio194739.this.pendingRequestCode = -1;
                        Radio194739.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio194739.this.pendingRequestCode = -1;
                Radio194739.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a new playlist exists. If the service has no
        // playlist yet, the new one is handed over without any index carry-over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist serviceCache = this.audioService.getPlaylist();
            if(serviceCache != null) {
                Playlist.prepare();
                // When the service already holds exactly the activity's playlist, the index
                // carry-over is skipped. When it holds an unrelated playlist, the method returns
                // and leaves the service untouched.
                if(!serviceCache.isIdentical(this.playlist)) {
                    if(!serviceCache.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The cached index counts only if the item at that index is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by item equality and then by uri. For example, a stale index 4 whose
                    // uri now sits at 7 resolves to 7.
                    int currentIndex = serviceCache.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(serviceCache.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist copies the service's playback state so the rows render the live
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The view is looked up once and cached; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * A colour of -1 means resolve the text colour from the toolbar theme. If no toolbar theme
     * attribute resolves, textColor keeps its previous value. The play, pause and stop icons and
     * both text views are then tinted with textColor.
     */
    private void applyThemeColors(int backgroundTextColor) {
        if(backgroundTextColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                backgroundTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = backgroundTextColor;
            }
        } else {
            this.textColor = backgroundTextColor;
        }
        this.tintColor = this.textColor;
        // The accent colour of the toolbar theme becomes tintColor, with textColor as the fallback
        // passed in.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if(view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType here is a RingtoneManager constant. Nothing happens unless external storage is
     * mounted, a playlist exists and the index is valid. Live streams are refused, and the
     * ringtone type is refused on a device without telephony. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type, and reports back with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsSound(int pendingTrackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(pendingTrackIndex)) {
                    item = this.playlist.getItem(pendingTrackIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String typeName = this.getSoundTypeName(ringtoneType);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if(this.hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getSoundTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText before showing it, so the title survives recreation even if
     * the view is not found.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Needs recyclerView set, since its adapter is read directly. The playlist's current index is
     * moved even if nothing plays. Playback starts only when the adapter has an item at the index
     * and the service is bound: the playlist goes to the service, and a play intent carries
     * TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateNowPlayingUi pull the new
                // title from the service.
                this.trackTitleView = null;
                // If the connection is not up, binding with the play intent ends in
                // playerConnection, which refreshes the UI; otherwise the UI is refreshed here.
                if(!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                break;
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds "radio" plus "_event", giving "radio_event".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Builds an empty playlist from the asset path and the current modes and publishes it as the
     * manager's current playlist. It then asks the manager to expand it from the four track
     * resource arrays and save the result to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194739_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194739/radio_playlist_586937_236164_194739";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio194739_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194739_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194739_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194739_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194739_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194739_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved "listIndex" (0 if none). Auto-play needs both a playlist and a bound service;
     * without the service the connection callback handles it later.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194739));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if(this.playlist != null && this.audioService != null) {
            // A pending autoPlayTrack starts when the service is stopped, or paused on a different
            // playlist. A service paused on this same playlist keeps its place. The request is
            // dropped either way.
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing is started and needsRefresh stays as it was.
                if(!this.needsRefresh) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as above but for track 0: stopped, or paused on another playlist,
                // triggers playback from the start.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.needsRefresh = false;
        }
    }

    /**
     * This is a named preferences file, separate from the activity-private file used by
     * getPreferences(Context.MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        // PLAYLIST_MODE and REPEAT_MODE live in this file, written by setShuffleMode and
        // setRepeatMode.
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE name wins, and valueOf throws if the stored name is not a ShuffleMode
     * constant. Without one, the activity playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if(name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Runs only when the layout manager exists. No fully visible row (-1) is stored as 0, so
     * refreshPlaylistAdapter can always scroll to the stored position. The playback state and
     * current index are added only when a playlist exists.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only, not playback state: true whenever the bound service holds this
     * screen's playlist, even if it is stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return result;
    }

    /**
     * Before Android M no runtime write-settings grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean good = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                good = false;
            }
        }
        return good;
    }

    /**
     * A null TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * With the menu item present the action view is expanded at once and no deferred start is
     * recorded. Without it, refreshInProgress is set so onCreateOptionsMenu expands the action
     * once the item exists.
     */
    private void showRefreshAction() {
        boolean stop = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            stop = false;
        }
        this.refreshInProgress = stop;
    }

    /**
     * Collapses the action view if the item exists and clears any deferred start, so a later menu
     * rebuild does not show a spinner.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Stopping the blinker can leave the time text invisible mid-blink, so it is forced visible
     * here. The call does nothing until timeCurrentView has been looked up.
     */
    private void stopTimeBlinking() {
        if(this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlinking() {
        if(this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00", as after a stop.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Acts only when the bound service holds this screen's playlist. The title is fetched only
     * when the cached title view has been cleared. A position of -1 shows "0:00".
     */
    private void updateNowPlayingUi() {
        if(this.audioService != null) {
            if(this.isPlayingThisPlaylist()) {
                if(this.audioService.hasCurrentTrack()) {
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.setCurrentTimeText("0:00");
                    }
                    if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                        // Removing the progress callback before posting keeps a single one-second
                        // update chain alive when this method runs repeatedly.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setCurrentTimeText("0:00");
                }
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
        }
    }

    /**
     * On connect, the service reference comes out of the binder and the UI catches up. A non-empty
     * service playlist that is the same playlist replaces the activity's copy, keeping the
     * service's current index and state. An empty or missing one receives the activity's playlist.
     * A pending autoPlayTrack, or else needsRefresh, then starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio194739.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio194739.this.serviceBound = true;
            Radio194739.this.updateNowPlayingUi();
            // Reconnecting while this playlist is paused restarts the time blinking that marks the
            // paused state.
            if(Radio194739.this.audioService != null && Radio194739.this.isPlayingThisPlaylist() && Radio194739.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio194739.this.startTimeBlinking();
            }
            if(Radio194739.this.playlist != null && Radio194739.this.audioService != null) {
                Playlist servicePlaylist = Radio194739.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio194739.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio194739.this.playlist = servicePlaylist;
                        Radio194739.this.audioService.playerType = 3;
                        Radio194739.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio194739.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio194739.this.audioService.setPlaylist(Radio194739.this.playlist);
                    Radio194739.this.audioService.playerType = 3;
                    Radio194739.this.audioService.setAutoStart(false);
                }
                if(Radio194739.this.autoPlayTrack >= 0) {
                    Radio194739.this.playTrackAt(Radio194739.this.autoPlayTrack);
                    Radio194739.this.autoPlayTrack = -1;
                    Radio194739.this.needsRefresh = false;
                    return;
                }
                if(Radio194739.this.needsRefresh) {
                    Radio194739.this.playTrackAt(0);
                    Radio194739.this.needsRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Radio194739.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file and the
     * screen-specific cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio194739.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio194739.this.cacheServiceBound = true;
            Radio194739.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio194739.this.audioCacheService.mergeAndDeleteCache("Radio194739_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio194739.this.cacheServiceBound = false;
            Radio194739.this.cacheObserver = null;
        }
    };

    /**
     * Each tick alternates the time text between visible and invisible, giving a blink while
     * paused; it does nothing until the time view is looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                int timeVisibility = View.VISIBLE;
                if(timeBlinkOn) {
                    timeCurrentView.setVisibility(timeVisibility);
                } else {
                    timeVisibility = View.INVISIBLE;
                    timeCurrentView.setVisibility(timeVisibility);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the position once and reposts itself one second later only while the service is
     * playing, so the chain ends by itself on pause or stop. With the seek bar found it updates
     * both views; otherwise only the time text. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent is sent,
     * so the manager has this screen's playlist when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.SAVE", null, this, Radio194739_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194739_playlist.json");
        Radio194739_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * List row tap: negative indexes are ignored; any other index goes to playTrackAt.
     */
    @Override
    public final void onItemClick(final int aIndex) {
        if(aIndex < 0) return;
        this.playTrackAt(aIndex);
        Radio194739.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the list index;
     * onContextItemSelected decodes both. Nothing is added for an invalid index, and track info is
     * offered only when an item exists at that index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem item = this.playlist.getItem(listIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if(this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio194739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Radio194739.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and both pending values are set,
     * the flow continues to the storage-permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if(this.canWriteSettings()) {
                    if(this.pendingRequestCode != -1) {
                        if(this.pendingTrackIndex != -1) {
                            this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                        }
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop do nothing until the service is bound. Play
     * hands over the playlist and plays its current index, or index 0 when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int track = 0;
                    if(this.playlist != null) {
                        track = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio194739.getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if(viewId == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if(this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // persisted mode read by getShuffleMode.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without
                // a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the list index given in onCreateItemContextMenu and the group id selects the
     * action. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch(group) {
            // set as ringtone
            case 1: {
                // The sound codes 1, 2 and 3 enter the permission chain: write-settings first when
                // needed, then storage permission in setRingtoneWithPermission.
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            // set as notification sound
            case 2: {
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            // set as alarm sound
            case 3: {
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // share
            case 4: {
                if(this.shareAllowed) {
                    // The share text is built from the chosen row; when it comes out empty, the
                    // station name for stationIndex is shared instead.
                    Intent sendIntent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            String nowPlaying = this.buildNowPlayingText(audioItem);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                return true;
            }
            // track info
            case 6: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is recorded here; showing dialog 3 runs onPrepareDialog,
                        // which starts the fetch.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // download and play
            case 11: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download and play: the play intent is wrapped in a PendingIntent that
                        // runs once the download finishes. Each PendingIntent gets a fresh request
                        // code from IdGenerator, so equal intents from earlier downloads are not
                        // reused. A second PendingIntent lets the service reload this screen's
                        // playlist file.
                        int actionId = IdGenerator.next();
                        Playlist ownPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if(ownPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", ownPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194739_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio194739_PlaylistManager.createLoadIntent(this, "Radio194739_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, actionId, playIntent, 0);
                        if(autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets a direct call; otherwise a DOWNLOAD intent
                        // carrying the same auto-play PendingIntent starts the service.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(intent);
                        }
                        Radio194739.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // add to download queue
            case 12: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Queueing accepts only downloadable, non-live items, the same test as
                    // download and play.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            // cancel download
            case 13: {
                // Cancelling needs a bound cache service; without one the choice is ignored.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // play
            case 14:
            // Groups 14 and 15 both simply play the row.
            case 15: {
                this.playTrackAt(itemId);
                Radio194739.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // pause
            case 16: {
                if(this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the row is the current index of the playlist
                    // the service holds; for other rows they do nothing.
                    boolean playingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if(playingThisTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                return true;
            }
            // stop
            case 17: {
                if(this.audioService != null && this.playlist != null) {
                    boolean playingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if(playingThisTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return true;
            }
            // reset playback position
            case 18: {
                if(this.audioService != null && this.playlist != null) {
                    // Resetting the position stops the row first when it is the playing track,
                    // then stores progress 0 in the cache. The list is redrawn only if one of
                    // these steps ran.
                    boolean handled = false;
                    boolean playingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if(playingThisTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if(handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // delete cached file
            case 19: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            // Deletion uses the bound cache service when present; otherwise a
                            // DELETE intent starts the service.
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved track-info and menu state, then chooses how to
     * obtain the playlist. If the manager is already loading or expanding, it waits for that
     * broadcast. An expandable playlist is loaded from its saved file. Otherwise it is built
     * synchronously from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio194739_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that row changes never resize the RecyclerView itself, which lets it skip a
        // relayout on adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoActive = false;
        // Keys here match those written in onSaveInstanceState. A saved pending item also counts
        // as active track info, which affects the load age chosen below.
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreated activity does not
        // start the track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared before loading, so only paths that set it later can trigger an automatic play of
        // track 0.
        this.needsRefresh = false;
        boolean expanderBusy = Radio194739_PlaylistManager.isLoadingOrExpanding(this);
        if(!expanderBusy) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194739_track_types, R.array.Radio194739_track_files);
            if(this.playlistExpandable) {
                this.refreshAvailable = true;
                // 86400000 ms is one day. When a track-info dialog is being restored, a max age of
                // 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                this.startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194739/radio_playlist_586937_236164_194739";
                expander = expander.withResources(this, R.array.Radio194739_track_files, R.array.Radio194739_track_titles, R.array.Radio194739_track_descriptions, R.array.Radio194739_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh launch; after
            // recreation the saved values stand. The spinner shows only while expanding, not while
            // loading.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194739_track_types, R.array.Radio194739_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            boolean bExpanding = Radio194739_PlaylistManager.isExpanding(this);
            if(bExpanding) {
                this.showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors resolve the text colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching
     * it; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // track info
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio194739.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194739.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // getting track info
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch, drops the
                        // pending item and removes dialog 3 so it is rebuilt fresh next time.
                        if(Radio194739.this.trackInfoTask != null) {
                            Radio194739.this.trackInfoTask.cancel(true);
                            Radio194739.this.trackInfoTask = null;
                            Radio194739.this.pendingTrackItem = null;
                            Radio194739.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * With shareVisible the share item is pinned to the action bar with its icon; otherwise it is
     * removed. The refresh item is kept only when refresh is available, and a refresh requested
     * before the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.showRefreshAction();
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

    /**
     * Cancels a running fetch and drops the pending item and service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The result is true when handled here; otherwise the superclass decides. The shuffle entries
     * apply their mode but leave handled false, so the superclass also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll and playback state are saved before expanding, so the rebuilt list
                // can return to the same position.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio194739.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // The share text comes from the service's current track first, skipping the
                // no_track placeholder. Next comes the playlist's current item, and last the
                // station name for stationIndex.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The service's now-playing text is skipped when it equals the no_track
                    // placeholder, and the item's uri is appended only if it is shareable.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlaying = this.buildNowPlayingText(currentItem);
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only when a playlist exists; otherwise they fall through as
                // unhandled.
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback state on every pause and marks that no configuration instance is
     * being retained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 each section is filled, or its heading, divider and text are hidden together
     * when its string is empty. For dialog 3 the fetch starts on the task type that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(text != null) {
                    text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View line = null;
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineArtist = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(lineArtist != null) {
                        lineArtist.setVisibility(View.VISIBLE);
                    }
                    if(textArtist != null) {
                        textArtist.setText(this.trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(lineArtist != null) {
                        lineArtist.setVisibility(View.GONE);
                    }
                    if(textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textAlbum != null) {
                        textAlbum.setText(this.trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textYear != null) {
                        textYear.setText(this.trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textShoutcast != null) {
                        textShoutcast.setText(this.trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textDescription != null) {
                        textDescription.setText(this.trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // description's height is known.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Radio194739.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            // For dialog 3 a live stream is queried with StreamInfoTask unless its uri matches the
            // last failed one, in which case empty info is shown at once. Asset items read the
            // file with AssetInfoTask, and any other item uses RemoteInfoTask.
            final AudioItem pending = this.pendingTrackItem;
            if(pending != null) {
                boolean isLive = pending.type.isLiveStream();
                if(isLive) {
                    boolean isDifferent = this.isDifferentFromLastHtml(pending.uri);
                    if(isDifferent) {
                        this.pendingTrackItem = pending;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final StreamInfo info) {
                                Radio194739.this.showTrackInfo(pending, info);
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] {pending.uri});
                    } else {
                        this.showTrackInfo(pending, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = pending;
                    TrackInfoTask.Listener onGotTrackInfo = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final StreamInfo info) {
                            Radio194739.this.showTrackInfo(pending, info);
                        }
                    };
                    boolean isAsset = pending.isAsset();
                    if(isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(onGotTrackInfo);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = pending.uri;
                            if(this.playlist == null) {
                                throw new IOException("No playlist");
                            }
                            String folder = this.playlist.folder;
                            // An empty or null folder means the uri is the asset path itself; for
                            // folder "music" and uri "a.mp3" the path is "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio194739.this.showTrackInfo(pending, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onGotTrackInfo);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {pending.uri});
                    }
                }
            } else if(this.handler != null) {
                // No pending item, for example after a cancel: dialog 3 is removed through the
                // handler.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission; a grant sets the matching sound for
     * the stored index, and a denial does nothing. The pending pair is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = this.pendingTrackIndex;
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = this.pendingTrackIndex;
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = this.pendingTrackIndex;
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's last status decides the follow-up: EXPANDED re-runs
     * the expansion, and SAVED reloads a saved copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194739_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when present. The scroll position is read from the live
     * dialog view only while track info is showing; otherwise the last stored trackInfoScrollY is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless bound or already binding, binds the cache service unless
     * bound, and registers each receiver only if it is not already registered. It then refreshes
     * the UI, which does nothing until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent start = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            // serviceBinding blocks a second bind while this one is still pending.
            this.bindService(start, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no in-progress flag, so repeated onStart calls before its connection
        // arrives bind again.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services and unregisters all three receivers. Finally it
     * stops progress and blinking and drops cached views so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable) {
            boolean isManagerBusy = Radio194739_PlaylistManager.isSavingOrExpanding(this);
            if(!isManagerBusy) {
                this.savePlaylist();
            }
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopTimeBlinking();
        this.hideRefreshAction();
    }

    /**
     * A colour of -1 leaves the controls background as it is; the text colour is always passed on
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            this.toolbarSwatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * set its modes, sync it to the service and redraw the list. NOT_LOADED falls back to
     * expanding. An expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service against
                // the previous playlist; a service with no playlist counts as current.
                boolean currentPlaylist = false;
                if(Radio194739.this.audioService != null) {
                    Playlist servicePlaylist = Radio194739.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio194739.this.playlist)) {
                        currentPlaylist = true;
                    }
                }
                // A freshly loaded playlist takes the saved repeat mode (off when none is saved)
                // and the shuffle mode from getShuffleMode, whatever the file held.
                String savedRepeat = Radio194739.this.getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio194739.this.getShuffleMode();
                Playlist loadedPlaylist = Radio194739_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio194739.this.playlist = loadedPlaylist;
                    Radio194739.this.playlist.repeatMode = repeatMode;
                    Radio194739.this.playlist.shuffleMode = shuffleMode;
                    Radio194739.this.syncServicePlaylist(Radio194739.this.playlist);
                    Radio194739.this.refreshPlaylistAdapter();
                    // Saving right after loading writes the applied modes back to the JSON file.
                    Radio194739.this.savePlaylist();
                    if(currentPlaylist) {
                        // currentPlaylist is true only when audioService was non-null above, so
                        // this call is reached only with a bound service.
                        Radio194739.this.audioService.setPlaylist(Radio194739.this.playlist);
                        Radio194739.this.audioService.playerType = 3;
                    }
                    Radio194739.this.updateNowPlayingUi();
                    // When this playlist is paused in the service, blinking restarts to show the
                    // paused state.
                    if(Radio194739.this.audioService != null && Radio194739.this.isPlayingThisPlaylist() && Radio194739.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio194739.this.startTimeBlinking();
                    }
                }
            } else if("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio194739.this.expandPlaylist();
            } else if("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = false;
                if(Radio194739.this.audioService != null) {
                    Playlist servicePlaylist = Radio194739.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio194739.this.playlist)) {
                        currentPlaylist = true;
                    }
                }
                // An expanded playlist always starts with repeat OFF, unlike a loaded one, which
                // takes the stored repeat mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio194739.this.getShuffleMode();
                Playlist expandedPlaylist = Radio194739_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio194739.this.playlist = expandedPlaylist;
                    Radio194739.this.playlist.repeatMode = repeatMode;
                    Radio194739.this.playlist.shuffleMode = shuffleMode;
                    Radio194739.this.syncServicePlaylist(Radio194739.this.playlist);
                    Radio194739.this.refreshPlaylistAdapter();
                    if(currentPlaylist) {
                        Radio194739.this.audioService.setPlaylist(Radio194739.this.playlist);
                        Radio194739.this.audioService.playerType = 3;
                    }
                }
                Radio194739.this.hideRefreshAction();
            } else if("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if(error != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
                        case ERROR_SAVING: {

                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio194739.this.hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING: {

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist. Otherwise it keeps the
     * title, time, seek bar, buttons and list rows in step with the service's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if(!Radio194739.this.isPlayingThisPlaylist()) {
                return;
            }
            if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets progress ahead of playback; the
                    // title comes from the service.
                    case Preparing: {
                        if(Radio194739.this.audioService != null) {
                            Radio194739.this.setTrackTitle(Radio194739.this.audioService.getNowPlayingText());
                        }
                        Radio194739.this.updatePlayPauseVisibility(true);
                        Radio194739.this.stopTimeBlinking();
                        if(Radio194739.this.seekBar != null) {
                            Radio194739.this.seekBar.setProgress(0);
                        }
                        Radio194739.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing goes through updateNowPlayingUi, which also starts the
                        // one-second progress chain.
                        Radio194739.this.updateNowPlayingUi();
                        Radio194739.this.updatePlayPauseVisibility(true);
                        Radio194739.this.stopTimeBlinking();
                        break;
                    }
                    case Paused: {
                        Radio194739.this.updatePlayPauseVisibility(false);
                        Radio194739.this.startTimeBlinking();
                        break;
                    }
                    case Stopped: {
                        // Stopped resets progress and shows the play button. The title is blanked
                        // unless it already shows the no_track text, so a "no track" message stays
                        // visible.
                        Radio194739.this.resetSeekBar();
                        Radio194739.this.updatePlayPauseVisibility(false);
                        Radio194739.this.stopTimeBlinking();
                        if(Radio194739.this.statusText != null && !Radio194739.this.statusText.equals(Radio194739.this.getString(R.string.no_track))) {
                            Radio194739.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws all rows so their state indicators match.
                RecyclerView.Adapter adapter = Radio194739.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio194739.this.seekBar != null) {
                    // The position extra defaults to 0 when absent and goes to both the seek bar
                    // (if found) and the time text.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194739.this.seekBar.setProgress(position);
                    Radio194739.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194739.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, non-empty text is
                // replaced by "" unless the current title is no_track or null.
                if(text != null && text.length() != 0) {
                    if(Radio194739.this.audioService != null) {
                        if(Radio194739.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(Radio194739.this.statusText != null && !Radio194739.this.statusText.equals(Radio194739.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = Radio194739.this.getString(R.string.no_track);
                }
                Radio194739.this.setTrackTitle(text);
                return;
            } else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a null message leaves it unchanged.
                if(errorMessage != null) {
                    Radio194739.this.setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist in the background. It fixes
     * downloaded flags against files on disk, re-queues queued downloads when allowed and mirrors
     * the service's current track state. activity must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio194739 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean mayNeedRefresh = false;
            // Both the playlist and a bound cache service are needed; otherwise nothing is checked
            // and false is returned.
            if(playlist != null && this.activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean onCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // comparison item for every row.
                    if(onCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop can stop a long scan
                        // early.
                        if(this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file no longer exists is cleared. The
                                // reverse case, a DOWNLOADED state without the flag, is set when
                                // the file exists and reset to NONE when it does not.
                                if(cacheItem.downloaded) {
                                    if(!this.activity.isSetRingtoneAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        mayNeedRefresh = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(this.activity.isSetRingtoneAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    mayNeedRefresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are re-enqueued only while downloads are allowed
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING status on any row other than the service's current
                                // track is set to STOPPED.
                                if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    mayNeedRefresh = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if(onCurrentPlaylist && currentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    mayNeedRefresh = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    mayNeedRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file-existence checks run; rows already
                    // consistent continue without marking a refresh.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        if(this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(this.activity.isSetRingtoneAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(this.activity.isSetRingtoneAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                mayNeedRefresh = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(mayNeedRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw; otherwise the list refreshes only if some entry
         * changed and the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean mayNeedRefresh = (Boolean) result;
            if(!this.isCancelled()) {
                if(mayNeedRefresh && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
