/*
 * Shows a radio playlist in a RecyclerView, drives a bound AudioService with start intents, and
 * mirrors the service's state in a control bar of play, pause and stop buttons, a time label and a
 * track title. An expandable playlist comes from the playlist manager service, which loads a saved
 * JSON file or expands the resource arrays and reports back through local broadcasts handled by
 * PlaylistManagerReceiver; any other playlist is built from the resources directly in onCreate.
 * onStart binds the audio and cache services and registers three local receivers, and onStop saves
 * the playlist when needed, unbinds the services and unregisters the receivers. When the activity
 * and the service hold the same playlist, the activity takes the service's copy, so shuffle and
 * repeat changes reach playback. A long-press menu on each row offers track info, sharing,
 * downloads, and setting the track as a ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
 * Implements PlaylistAdapter's row click and row context-menu callbacks, so the adapter created in
 * refreshAdapter reports taps and long-presses back here with a row index that is used as the
 * playlist index.
 */
public class Radio194807 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// -------------------------------------------------------------------------
    //   Inner classes
    // -------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
		    // Nothing to do
	    }
    }

    /**
     * Turns the audio service's local broadcasts into control-bar updates. Every broadcast is
     * dropped unless the service is playing this activity's playlist, so playback of another
     * playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
		    String action = intent.getAction();
		    // Checked before any action, including errors and position updates; while the service
		    // is unbound or holds a different playlist, isPlayingOwnPlaylist is false and nothing
		    // changes.
		    if (! isPlayingOwnPlaylist()) return;

		    if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
		    {
			    String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
			    intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
			    // valueOf throws IllegalArgumentException for an unknown name and
			    // NullPointerException when the STATE extra is missing, so the sender must supply
			    // one of the PlaybackState names.
			    switch ( AudioService.PlaybackState.valueOf(stateName) )
			    {
				    // A new track is loading: show its title, show the pause button and reset the
				    // clock to 0:00. Stopping the blink timer and forcing the time label visible
				    // undoes the blinking left by a paused state.
				    case Preparing:
				    	if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
				    	updatePlayPauseButtons(true);
				    	if (blinkTimer != null && timeView != null)
				    	{
				    		blinkTimer.stop();
						    timeView.setVisibility(View.VISIBLE);
				    	}
				    	if (seekBar != null) seekBar.setProgress(0);
				    	setTimeText("0:00");
					    break;

				    case Stopped:
				    	// The seek bar is looked up again because onStop clears the field; if the
				    	// layout has no seekbar view it stays null and only the time text is
				    	// reset.
				    	if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				    	if (seekBar != null) seekBar.setProgress(0);
					    setTimeText("0:00");
					    updatePlayPauseButtons(false);
				    	if (blinkTimer != null && timeView != null)
				    	{
				    		blinkTimer.stop();
						    timeView.setVisibility(View.VISIBLE);
				    	}
				    	// The title is blanked only when it does not already read the no-track
				    	// string, so that placeholder survives a stop.
				    	if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
				    	{
				    		setTrackTitle("");
                        }
					    break;

				    case Playing:
				    {
					    // Refreshes the title and time and, while the service plays, schedules
					    // progressRunnable on the time view one second later.
					    updateNowPlaying();

					    updatePlayPauseButtons(true);
					    if (blinkTimer != null && timeView != null)
					    {
						    blinkTimer.stop();
						    timeView.setVisibility(View.VISIBLE);
					    }
					    break;
				    }

				    case Paused:
					    updatePlayPauseButtons(false);
					    // Paused is the only state that starts the blink of the time label;
					    // Preparing, Stopped and Playing stop it again.
					    if (blinkTimer != null) blinkTimer.start();
				    	break;

				    default:
				    	break;
			    }

			    // Redraws every row after any state change; recyclerView is set in onCreate,
			    // before onStart registers this receiver.
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
		    }
		    else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
		    {
			    // A missing SEEK_POSITION extra is read as 0. Without a seek bar only the time
			    // label follows the position.
			    if (seekBar != null)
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
	    	else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		    {
			    String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
			    // An empty or missing text falls back to the no-track string. A real text is
			    // blanked while the service is stopped and the title is not already the
			    // placeholder, the same rule the Stopped case applies.
			    if (text == null || text.length() == 0)
			    {
			    	text = getString(R.string.no_track);
			    }
			    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					    statusText != null && !statusText.equals(getString(R.string.no_track)) )
			    {
			    	// A stopped player shows no track name
			    	text = "";
			    }

			    setTrackTitle(text);
		    }
		    else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
		    {

		    }
		    else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
		    {
			    // Only a non-null ERROR_MESSAGE replaces the title, and it stays until a later
			    // state or text broadcast overwrites it.
			    String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
			    if (error != null)
			    {
				    setTrackTitle(error);
			    }
		    }
	    }
	}

    /**
     * Registered in onStart for the ringtone service's two result actions; both are received and
     * left without a visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    		// Nothing to do
	    	}
		    else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
		    {
			    // Nothing to do
		    }
	    }
	}

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist is read from the
     * manager's static current-playlist slot, not from the intent, and it replaces the activity's
     * playlist, is synced into the audio service and bound to the adapter. A failed load falls
     * back to expanding the playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
		    if ("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		    {
		    	// Computed before the playlist field is replaced. The service is handed the new
		    	// playlist only when it had none or held a playlist the same as the old one, so
		    	// playback of another playlist is left alone.
		    	boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		    	// A loaded playlist starts with the saved repeat mode (off when none is saved) and the
		    	// current shuffle mode, whatever was stored with it.
		    	String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
		    	// A stored name that matches no RepeatMode constant makes valueOf throw
		    	// IllegalArgumentException here.
		    	Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist newPlaylist = Radio194807_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current index and playback state into the new playlist
					// before the list is redrawn, so the current row matches what is playing.
					syncServicePlaylist(playlist);

					refreshAdapter();
					// Only the loaded path saves here; the expanded path relies on
					// SAVE_AFTER_EXPANDING, which startPlaylistExpansion sets.
					savePlaylist();
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					// A paused own playlist restarts the blinking clock, which updateNowPlaying
					// never starts.
					if (audioService != null && isPlayingOwnPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
		    }
		    else if ("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		    {
		    	// No usable saved file: build the playlist from the resource arrays instead. This
		    	// also starts the refresh spinner.
		    	startPlaylistExpansion();
		    }
		    else if ("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		    {
		    	boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		    	// Unlike a load, an expansion always starts with repeat off and ignores the stored
		    	// REPEAT_MODE.
		    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist newPlaylist = Radio194807_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
                    playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when getCurrentPlaylist returned null, so the spinner never stays on
				// after an expansion broadcast.
				stopRefreshAnimation();
		    }
		    else if ("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		    {
		    	// Nothing
		    }
		    else if ("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.ERROR".equals(action))
		    {
		    	// Only ERROR_EXPANDING has a visible effect: it stops the spinner started by
		    	// startPlaylistExpansion. A missing status extra is ignored, while an unknown name
		    	// makes valueOf throw.
		    	String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
		    	if (statusName != null)
		    	{
			    	PlaylistStatus error = PlaylistStatus.valueOf(statusName);
			    	switch (error)
			    	{
				    	case ERROR_LOADING:
				    	    break;

					    case ERROR_SAVING:
					    	break;

				    	case ERROR_EXPANDING:
				    		stopRefreshAnimation();
						    break;

					    default:
					    	break;
			    	}
		    	}
		    }
	    }
	}


    // -------------------------------------------------------------------------
    //   Private fields
    // -------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
     * fills or starts it on each showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group and reads the playlist
     * index from the item id, because onCreateItemContextMenu passes the index as the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_NOW = 11;
    private static final int GROUP_DOWNLOAD_QUEUE = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_STREAM_NOW = 14;
    private static final int GROUP_STREAM_QUEUE = 15;
    private static final int GROUP_PLAYBACK_PAUSE = 16;
    private static final int GROUP_PLAYBACK_STOP = 17;
    private static final int GROUP_PLAYBACK_CLEAR = 18;
    private static final int GROUP_DOWNLOAD_DELETE = 19;

    private static boolean nowPlayingEnabled = true;
    /**
     * Static, so it is shared by all instances; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text put into the title view. It is saved across recreation and compared with the
     * no-track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so code guards it with a null check or with isPlayingOwnPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * While this is null, download and delete actions fall back to start intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog content is kept in fields so onPrepareDialog can refill the reused dialog
     * view and onSaveInstanceState can carry it across recreation. The scroll offset restores the
     * description's position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. When it survives
     * recreation, onPrepareDialog restarts the fetch and onCreate loads the playlist file with a
     * max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNotLastFailed: a live stream whose uri equals it skips the network fetch.
     * Declared volatile, so a write on one thread is visible to reads on others.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources need expanding by the playlist manager. onCreate, onRestart
     * and onStop use it to decide whether the manager loads, expands or saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready;
     * refreshAdapter and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when an instance is retained across a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item used as the progress indicator by expanding its action view. It is null
     * before the menu exists and when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner when it sees the flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing. The dialog's OK and cancel listeners clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap in the service's copy of the same
     * playlist, and PlaylistManagerReceiver swaps in the manager's result.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Views are found lazily with findViewById. onStop clears the title view and the seek bar, and
     * playTrack clears the title view so the next updateNowPlaying writes the title again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames used for the fallback share text; onCreate replaces -1 with the
     * default station.
     */
    int stationIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission;
     * -1 means nothing is pending. The type also serves as the runtime permission request code, so
     * onRequestPermissionsResult can map the result back to a type.
     */
    private int pendingPermType = -1;
    private int pendingPermIndex = -1;
    /**
     * Read from PodcastPreferences in onStart. Wherever this activity sets a player type on the
     * service or in an intent, it uses 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * audioServiceBound is true from onServiceConnected until onStop unbinds or the connection
     * drops. bindingService marks a bind in flight, so onStart does not bind a second time while
     * the first is pending.
     */
    private boolean audioServiceBound = false;
    private boolean bindingService = false;
    /**
     * Decide which long-press entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the app bar.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;         // if >= 0, it is the index of a track to start playing when the player service connects

    // -------------------------------------------------------------------------
    //   Private methods
    // -------------------------------------------------------------------------

    private String getListeningToText(AudioItem item)
	{
        // Builds the share text for one item: the title, then album, artist and year in
        // parentheses, then the uri when the item has a shareable uri. For example, title "Song"
        // with no album, artist "A" and year "1999" gives "Song (A, 1999)". Without a title, the
        // bare uri is used, and the result always goes through the listening_to format string.
        String text = "";

		if (item != null && item.title != null && item.title.length() > 0)
		{
			// Build an info string containing album, artist, and label information
			String itemInfo = "";
			String album = item.album;
			String artist = item.artist;
			// The year field fills the label slot of the parentheses.
			String label = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasLabel = label != null && label.length() > 0;
			if (hasAlbum || hasArtist || hasLabel)
			{
				itemInfo += " (";
				if (hasAlbum)
				{
					itemInfo += album;
					if (hasArtist)
					{
						itemInfo += ", "+artist;
					}
					if (hasLabel)
					{
						itemInfo += ", "+label;
					}
				}
				else if (hasArtist)
				{
					itemInfo += artist;
					if (hasLabel)
					{
						itemInfo += ", "+label;
					}
				}
				else if (hasLabel)
				{
					itemInfo += label;
				}

				itemInfo += ")";
			}

            text = item.title + itemInfo;

			if (item.hasShareableUri())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.uri;
			}
		}
		else
		{
			if (item != null && item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending request and asks the user to allow system write-settings. OK opens the
	 * system screen for this package with request code 50, which onActivityResult checks. Cancel,
	 * any other button or dismissing the dialog clears the pending type and index.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestType, int index)
	{
		pendingPermType = permissionRequestType;
		pendingPermIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermType = -1;
								pendingPermIndex = -1;
								break;

							default:
								pendingPermType = -1;
								pendingPermIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermType = -1;
						pendingPermIndex = -1;
					}
				});
	}

	/**
	 * Before Android 6.0 (API 23) the permission is granted at install, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Second step after write-settings: it makes sure the storage write permission is held and
	 * then sets the sound. Without the permission it shows a rationale dialog first or requests
	 * directly, using the type as request code, and onRequestPermissionsResult finishes the job.
	 * With the permission, type 1, 2 or 3 maps to ringtone, notification or alarm, and the pending
	 * state is cleared at once.
	 */
	private void requestSoundPermission(final int type, int index)
	{
		this.pendingPermType = type;
		this.pendingPermIndex = index;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True once the user has denied the permission without choosing never ask again, so
			// the explanation comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermType holds the same value as type, so the
										// request code still identifies the sound type.
										ActivityCompat.requestPermissions(
												Radio194807.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermType = -1;
										pendingPermIndex = -1;
										break;

									default:
										pendingPermType = -1;
										pendingPermIndex = -1;
										break;
								}

							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermType = -1;
								pendingPermIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				// Any other type sets nothing, but the pending state is still cleared below.
				default:
					break;
			}

			pendingPermType = -1;
			pendingPermIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file in the background.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.action.LOAD", null, Radio194807.this, Radio194807_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194807_playlist.json");
		// The age limit travels with the file name; onCreate and onRestart pass it. A
		// PLAYLIST_NOT_LOADED reply makes the receiver start an expansion instead.
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Clears the running task and pending item, then posts the dialog work to the main-thread
	 * handler, so it runs on the UI thread whichever thread the listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingAudioItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String info_text;
					// The identity check treats the shared StreamInfo.empty() instance as no info.
					// Only real info is formatted, one line each for status, current and unique
					// listeners, peak, maximum and bitrate, and a non-empty song title goes under
					// the item title after a blank line.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online and zero as offline.
						info_text =     getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);

					}
					else
					{
						trackInfoTitle = item.title;
						info_text = "";
					}

					trackInfoShoutcast = info_text;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections and shows only the title, the stream status text and the
					// description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog triggers onPrepareDialog, which copies these fields into the
					// dialog view, so the fields must be set first.
					showDialog(DIALOG_TRACK_INFO);
					isNotLastFailed(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * different objects, and stores it under PLAYLIST_MODE, so getShuffleMode and later loads and
	 * expansions pick it up. A null or empty toast message shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference file synchronously before returning.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Repeat mode reaches the service through its setter, is applied to the activity's playlist,
	 * and is stored under REPEAT_MODE. A later PLAYLIST_LOADED reapplies the stored value, while
	 * an expansion ignores it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Copies the current state of the audio service's playlist into a newly loaded or
	 * expanded playlist and hands the new playlist to the audio service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();
				// Callers have already set the playlist field to newPlaylist, so this asks whether
				// the service holds that very object. If it holds a different object, the current
				// index has to be carried over, and a playlist that is not the same one returns
				// early.
				if (! audioServicePlaylist.isIdentical((Object) playlist))
				{
					// Returns before setPlaylist, so a service busy with another playlist keeps
					// it.
					if (! audioServicePlaylist.isSamePlaylist(newPlaylist)) return;

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is used only when its item is the one actually playing.
					// Otherwise the playing item is searched in the new playlist, first as an item
					// and then by uri. Example: the service's index 3 no longer holds the playing
					// item, which is found at 5 in newPlaylist, so 5 becomes the current index.
					if (currentIndex == -1 || ! AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copied even when the service already held the same object, so the new playlist's
				// playbackState mirrors the service.
				newPlaylist.playbackState = audioService.getState();
			}

			// A service with no playlist also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text,
	                                  DialogInterface.OnClickListener onClick,
	                                  DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(R.string.ok, onClick)
			.setNegativeButton(R.string.cancel, onClick)
			.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows the playing look only for this activity's playlist, so play stays visible while the
	 * service plays something else. Exactly one of play and pause is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingOwnPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri as well as for one equal to lastFailedUrl.
	 */
	private boolean isNotLastFailed(String html)
	{
		return (html != null && ! html.equals(lastFailedUrl));
	}

	/**
	 * Resolves a cache file name to a full path through the cache service and checks the file
	 * system. Returns false while the cache service is unbound or the name is null or empty.
	 */
	private boolean isFileCached(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				// A single toast is reused for all messages
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				// Changing the text of the one reused toast replaces the message on screen rather
				// than queueing another toast.
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the icon color from the toolbar theme's text color, and any other value is
	 * used as given. Because -1 is also opaque white (0xFFFFFFFF), white can never be passed
	 * explicitly. The accent is then derived from the same theme, with the icon color as fallback,
	 * and the icon color tints play, pause and stop and colors the title and time texts.
	 */
	private void applyColors(int newIconColor)
	{
		if (newIconColor == -1)
		{
			// No color given: take the primary color of the toolbar theme
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute, the previous iconColor stays.
			if (theme != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			iconColor = newIconColor;
		}

		// Derive accent color from the toolbar theme
		accentColor = iconColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks storage, index, item type and phone capability, and each failure ends with a long
	 * toast. It then hands the item, the playlist folder and the RingtoneManager type to
	 * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, read-only media included, counts as no storage.
		if (! Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem selected = null;
			if (playlist.isValidIndex(pos))
			{
				selected = playlist.getItem(pos);
			}

			if (selected != null)
			{
				// Live streams are refused for every type; the phone check applies only to
				// ringtones.
				if (selected.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selected);
				setRingtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtone);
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

	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to index, hands the playlist to the service and sends the play action
	 * with TRACK_INDEX. Nothing is sent while the adapter has no item there or no service object
	 * exists. A known service whose connection has dropped is bound again with the play intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The playlist's index moves even when no item or service is available.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194807.this, audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes updateNowPlaying look it up again and rewrite
			// the title from the service.
			trackTitleView = null;

			if (audioServiceBound)
			{
				updateNowPlaying();
			}
			else
			{
				bindingService = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title can be restored after
	 * recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
	 * callers pass only those three.
	 */
	private String getTypeName(int type)
	{
		String name = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}

		return name;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources
	 * and save it afterwards.
	 */
	private void startPlaylistExpansion()
	{
		Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194807_PlaylistManager.class);
		// The playlist skeleton goes into the manager's static current-playlist slot before the
		// service starts, the same slot PlaylistManagerReceiver reads after PLAYLIST_EXPANDED. The
		// track arrays travel as resource ids.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio194807/radio_playlist_586937_236164_194807";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Shuffle follows the stored preference, while repeat always resets to off.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio194807_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194807_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194807_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194807_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194807_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194807_playlist.json");
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the saved scroll position and acts on one pending auto-play request. autoPlayTrack
	 * wins over autoPlayFirst, and either plays only when the service is stopped, or paused on
	 * another playlist, so current playback is not interrupted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194807));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// The scroll index comes from the per-activity preferences written by savePosition and
		// defaults to the top row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-start a track if no other song is currently playing
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isOwnPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The track request is used up even when it could not play, so it is tried only
				// once.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isOwnPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// This file holds the modes, while getPreferences, used for the scroll position, is a
		// separate per-activity file.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the service, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
	 * Stores the first fully visible row, or 0 when none is fully visible, in the per-activity
	 * preferences that refreshAdapter reads. It also stores the playlist's playback state name and
	 * current index. Nothing is written before the layout manager exists.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// Requires the playlist's playbackState to be non-null, since name() is
						// called on it.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares with isSamePlaylist rather than identity, so the service's copy of this playlist
	 * still counts as own.
	 */
	private boolean isPlayingOwnPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE; a missing telephony service counts
	 * as having a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the progress indicator of the 'refresh' menu item.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			// If the menu item is not ready yet, this flag will trigger the progress to
			// start as soon as it is loaded in onCreateOptionsMenu().
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the progress indicator of the 'refresh' menu item.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the bar with the service only when it plays this activity's playlist. The title is
	 * written only into a freshly looked-up view, the time comes from getPosition with -1 shown as
	 * 0:00, and while playing the button shows pause and a one-second progress loop is scheduled.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingOwnPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String text = "0:00";
				if (position != -1)
				{
					text = TimeFormatter.format(position);
				}

				setTimeText(text);

				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						// Removing first keeps one pending tick, since this runs on every Playing
						// broadcast, bind and start.
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the current playlist to a file in the background by the playlist manager.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.action.SAVE", null, Radio194807.this, Radio194807_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194807_playlist.json");
		// The playlist reaches the manager through its static slot, not the intent, so it must be
		// set before startService.
		Radio194807_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// -------------------------------------------------------------------------
    //   Anonymous private fields
    // -------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection()
    {
	    // Takes the service from the binder's reference and updates the bar, then reconciles
	    // playlists. A service with an empty playlist gets this one, and a service holding the
	    // same playlist replaces the activity's and the adapter's copy, so both share one object.
	    // A pending auto-play then runs without the stopped-or-paused check that refreshAdapter
	    // applies.
	    @Override
	    public final void onServiceConnected( ComponentName name, IBinder binder )
	    {
		    // Get the service instance from the binder
		    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		    audioServiceBound = true;
		    updateNowPlaying();

		    // A paused own playlist at bind time starts the blinking clock.
		    if (audioService != null && isPlayingOwnPlaylist())
		    {
			    if (audioService.getState() == AudioService.PlaybackState.Paused)
			    {
					if (blinkTimer != null) blinkTimer.start();
			    }
		    }

		    // Before the playlist exists, reconciliation and auto-play are left to refreshAdapter.
		    if (playlist == null || audioService == null) return;

		    Playlist audioServicePlaylist = audioService.getPlaylist();
		    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
		    {
			    audioService.setPlaylist(playlist);
			    audioService.playerType = 3;
			    audioService.setAutoStart(false);
		    }
		    else if (playlist.isSamePlaylist(audioServicePlaylist))
            {
			    // Use the audio service's copy of this playlist
			    playlist = audioServicePlaylist;
			    audioService.playerType = 3;
			    audioService.setAutoStart(false);
			    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			    if (adapter != null)
			    {
				    adapter.setPlaylist(audioServicePlaylist);
			    }
            }

		    if (autoPlayTrack >= 0)
		    {
		    	playTrack(autoPlayTrack);
		    	autoPlayTrack = -1;
			    autoPlayFirst = false;
		    }
		    else if (autoPlayFirst)
		    {
			    playTrack(0);
			    autoPlayFirst = false;
		    }
	    }

	    // Called when the connection to the service is lost rather than on unbind. audioService
	    // keeps its reference, and playTrack rebinds because audioServiceBound is false.
	    @Override
	    public final void onServiceDisconnected( ComponentName name )
	    {
		    audioServiceBound = false;
	    }
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Takes the cache service from the binder, then sets its current file and calls
		// mergeAndDeleteCache with this activity's cache file name, in that order.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the service instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio194807_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

    /**
     * Toggles the visibility of the time text while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}

				// Flips on each tick, so the label is hidden and shown on alternate ticks.
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms while the service plays. When
	 * playback stops the loop ends by itself, and updateNowPlaying starts a new one. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// -------------------------------------------------------------------------
	//   Private inner classes
	// -------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask<Void, Void, Object>
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it without a check.
		 */
		Radio194807 activity;

		/**
		 * Walks the playlist off the main thread and reconciles each cached item with the files on
		 * disk and with what the service plays. It returns true when any cache state changed, so
		 * onPostExecute redraws the list, and the loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Void... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Network state is sampled once, so the whole pass uses the same mobile flag.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() and the play-state block below is skipped.
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && ! isCancelled(); index += 1)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned item stays downloaded only with its file present.
								// Otherwise it is marked as not downloaded.
								if (cacheItem.downloaded)
								{
									// Downloaded flag set but file gone: clear the flag.
									if (! activity.isFileCached(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isFileCached(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are handed back to the cache only when downloads
								// are allowed and the item is a playable, non-live track.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										(! playlistMatches || ! isSameItem))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while the service plays
							// and PAUSED while paused. In any other state the item is skipped
							// without setting changed.
							if (playlistMatches && isSameItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (! activity.audioService.isPaused()) continue;
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled with disk, and
					// play states are left as they are.
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && ! isCancelled(); index += 1)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (activity.isFileCached(cacheItem.fileName)) continue;
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									// An item with no flag in any state other than DOWNLOADED is
									// untouched and does not count as a change.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

									if (activity.isFileCached(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing
		}

		/**
		 * Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Object resultObj)
		{
			Boolean result = (Boolean) resultObj;

			if (! isCancelled() && result && activity.recyclerView != null)
			{
				// Refresh the rows whose cache state has changed
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	// -------------------------------------------------------------------------
    //   Handled events
    // -------------------------------------------------------------------------

    @Override
    public final void onItemClick( int index )
    {
	    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	    if (index < 0) return;

	    playTrack(index);
	    getEventName();
	    getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, with the playlist index as every entry's item id so
     * onContextItemSelected can read it back. Track info needs a non-null item, the ringtone entry
     * also needs a phone, and each sound or share entry depends on its flag.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index )
    {
    	if (playlist == null || ! playlist.isValidIndex(index)) return;

    	AudioItem item = playlist.getItem(index);
    	if ( item != null )
	    {
		    menu.setHeaderTitle(item.title);
		    menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
	    }
    	else
	    {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

	    if (canSetRingtone && hasPhone())
	    {
		    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
	    }

	    if (canSetNotification)
	    {
		    menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
	    }

	    if (canSetAlarm)
	    {
		    menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
	    }

	    if (canShare)
	    {
		    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	    }
    }

    // -------------------------------------------------------------------------
    //   Inherited events
    // -------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
	    String name = getString(R.string.Radio194807_activity_title);
	    return name;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If write-settings is now
     * allowed, the saved request continues with the storage step; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
	    if (requestCode == 50)
	    {
		    if (canWriteSettings())
		    {
			    if (pendingPermType != -1 && pendingPermIndex != -1)
			    {
				    requestSoundPermission(pendingPermType, pendingPermIndex);
			    }
		    }
		    else
		    {
			    pendingPermType = -1;
			    pendingPermIndex = -1;
		    }
	    }

	    super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
	    super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons. Play restarts the service on this playlist at
     * its current index. Previous and next go through the service only while it plays this
     * playlist; otherwise they just move the playlist's current index and redraw. Shuffle toggles
     * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick( View view )
    {
	    if ( view == null )
	    {
	    	return;
	    }

	    int id = view.getId();
	    if (id == R.id.play)
	    {
		    if (audioService != null)
		    {
			    audioService.setPlaylist(playlist);
			    audioService.playerType = 3;
			    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194807.this, audioService.getClass());
			    // With no playlist, index 0 is sent.
			    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			    startService(playIntent);
			    getEventName();
			    getActivityTitleForAnalytics();
		    }
	    }
	    else if (id == R.id.pause)
	    {
		    if (audioService != null)
		    {
			    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio194807.this, audioService.getClass());
			    startService(pauseIntent);
		    }
	    }
	    else if (id == R.id.stop)
	    {
		    if (audioService != null)
		    {
			    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio194807.this, audioService.getClass());
			    startService(stopIntent);
		    }
	    }
	    else if (id == R.id.prev)
	    {
		    if (isPlayingOwnPlaylist())
		    {
			    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio194807.this, audioService.getClass());
			    startService(prevIntent);
		    }
            else if (playlist != null)
            {
                playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Radio194807.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    }
	    else if (id == R.id.next)
	    {
		    if (isPlayingOwnPlaylist())
		    {
			    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio194807.this, audioService.getClass());
			    startService(nextIntent);
		    }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Radio194807.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    }
	    else if (id == R.id.indicator_shuffle)
	    {
		    // getShuffleMode reads the stored preference first, so the toggle flips from the last
		    // saved mode.
		    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		    {
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    }
		    else
		    {
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
	    }
	    else if (id == R.id.indicator_repeat)
	    {
		    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
		    {
			    case OFF:
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				    return;

			    case ONE_TRACK:
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				    return;

			    case ALL_TRACKS:
				    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				    return;

			    default:
				    return;
		    }
	    }
    }

    /**
     * The item id carries the playlist index and the group picks the action; an id of -1 is not
     * one of this activity's entries. A case that breaks also reaches the final return true, so a
     * selection that could not act is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
	    if (index == -1) return super.onContextItemSelected(menuItem);

        int group = menuItem.getGroupId();
        switch (group)
        {
	        case GROUP_TRACK_INFO:
	        {
	        	if (playlist == null) break;
	        	AudioItem aItem = playlist.getItem(index);
	        	if (aItem != null)
		        {
		        	aItem.type.isLiveStream();
		        	pendingAudioItem = aItem;
		        	// The progress dialog's onPrepareDialog starts the fetch for pendingAudioItem.
		        	showDialog(DIALOG_GETTING_TRACK_INFO);
	        	}
	        	break;
	        }

            case GROUP_RINGTONE:
                if (canSetRingtone)
                {
                    // Sound entries first need write-settings and then storage permission; 1, 2
                    // and 3 later serve as request codes.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }

                break;

            case GROUP_NOTIFICATION:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case GROUP_ALARM:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case GROUP_SHARE:
                if (canShare)
                {
                    Intent shareIntent = null;
                    String listeningTo = null;
                    if (playlist != null)
                    {
                    	AudioItem item = playlist.getItem(index);
                    	if (item != null)
                    	{
                    		listeningTo = getListeningToText(item);
							// Falls back to the station name when the built text is empty.
							if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

                    if (shareIntent != null)
                    {
                    	startActivity(shareIntent);
                    	return true;
                    }
                }
                break;

	        // Builds a play intent for this track and playlist and wraps it in a PendingIntent
	        // with a fresh request code, so it does not match an earlier one. A pending load
	        // intent for the saved playlist file goes inside it, and the cache service fires the
	        // play intent after the download. Without a bound cache service the same request goes
	        // out as a DOWNLOAD intent.
	        case GROUP_DOWNLOAD_NOW:
	        	if (playlist != null)
		        {
			        AudioItem item = playlist.getItem(index);
			        if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
			        {
				        int uid = IdGenerator.next();
				        Playlist autoPlaylist = playlist;
				        String title = item.title;
				        Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
					    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
					    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					    if ( autoPlaylist != null )
                        {
                        	audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
					    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194807_PlaylistManager.getPrefix());
					    if ( title != null && ! title.isEmpty() )
					    {
						    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					    }
					    Intent loadPlaylist = Radio194807_PlaylistManager.createLoadIntent(this, "Radio194807_playlist.json");
				        audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
						        PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
					    PendingIntent playIntent = PendingIntent.getService(this, uid, audioIntent, 0);
					    if (playIntent != null)
					    {
					    	if (audioCacheService != null)
                            {
							    audioCacheService.download(item.uri, false, true, playIntent);
						    }
						    else
						    {
							    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playIntent);
							    startService(cacheIntent);
                            }

						    getEventName();
						    getActivityTitleForAnalytics();
					    }
					    else
					    {
						    Toast.makeText(Radio194807.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					    }

			        	return true;
			        }
                }
		        break;

		    case GROUP_DOWNLOAD_QUEUE:
			    if (playlist != null)
			    {
				    AudioItem item = playlist.getItem(index);
				    if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
				    {
					    if (audioCacheService != null)
					    {
						    audioCacheService.enqueueDownload(item.uri);
						    return true;
					    }
					    else
					    {
						    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
						    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						    startService(cacheIntent);
						    return true;
					    }
				    }
			    }

			    break;

		    case GROUP_DOWNLOAD_CANCEL:
			    if (playlist != null && audioCacheService != null)
			    {
				    AudioItem item = playlist.getItem(index);
				    if (item != null)
				    {
					    audioCacheService.cancelDownload(item.uri);
					    return true;
				    }
			    }
			    break;

		    // Both stream entries play the track at once.
		    case GROUP_STREAM_NOW:
		    case GROUP_STREAM_QUEUE:
		    	playTrack(index);
		        getEventName();
		        getActivityTitleForAnalytics();
        	    return true;

		    // Pause and stop act only on a playable row of the playlist the service holds;
		    // otherwise they break to the shared return true.
		    case GROUP_PLAYBACK_PAUSE:
			    if (audioService != null && playlist != null &&
					    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index))
			    {
				    audioService.playerType = 3;
				    audioService.setAutoStart(false);
				    Intent contextIntent = new Intent(audioService.getPauseAction(), null, Radio194807.this, audioService.getClass());
				    startService(contextIntent);
			    }
			    else
			    {
				    break;
			    }

			    return true;

		    case GROUP_PLAYBACK_STOP:
			    if (audioService != null && playlist != null &&
					    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index))
			    {
				    audioService.playerType = 3;
				    audioService.setAutoStart(false);
				    Intent contextIntent = new Intent(audioService.getStopAction(), null, Radio194807.this, audioService.getClass());
				    startService(contextIntent);
			    }
			    else
			    {
				    break;
			    }

			    return true;

		    // Clear stops playback when the row belongs to the service's playlist, and resets the
		    // stored progress of the row's uri to 0 whenever the cache service is bound. The list
		    // redraws only if one of these happened.
		    case GROUP_PLAYBACK_CLEAR:
		    {
			    if (audioService != null && playlist != null)
			    {
				    boolean refresh = false;
				    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index))
				    {
					    audioService.playerType = 3;
					    audioService.setAutoStart(false);
					    audioService.stopPlayback();
					    if (audioCacheService != null)
					    {
						    audioCacheService.setProgress(playlist.getUri(index), 0);
					    }
					    refresh = true;
				    }
				    else if (audioCacheService != null)
				    {
					    audioCacheService.setProgress(playlist.getUri(index), 0);
					    refresh = true;
				    }

				    if (refresh)
				    {
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null)
					    {
						    adapter.notifyDataSetChanged();
						    return true;
					    }
				    }
			    }

			    break;
		    }

		    // Deletion goes to the bound cache service, or as a DELETE intent when it is not
		    // bound.
		    case GROUP_DOWNLOAD_DELETE:
			    if (playlist != null)
			    {
				    AudioItem item = playlist.getItem(index);
				    if (item != null)
				    {
					    if (audioCacheService != null)
					    {
						    audioCacheService.deleteCachedFile(item.uri);
						    return true;
					    }
					    else
					    {
						    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
						    startService(cacheIntent);
						    return true;
					    }
				    }
			    }
			    break;

	        default:
                // menuItem is not one of this activity's menu items, do what the superclass does
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the controls and list, restores dialog and title state, and then decides where the
     * playlist comes from. If the manager is already loading or expanding, its broadcast delivers
     * the playlist. Otherwise an expandable playlist is loaded from the file, and a plain one is
     * built from the resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Radio194807_activity_title);

	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null)
	    {
		    stub.setLayoutResource(R.layout.radio_controls);
		    // With View.NO_ID the inflated layout keeps the id of its own root.
		    stub.setInflatedId(View.NO_ID);
		    View view = stub.inflate();
		    if (view == null)
		    {
			    stub.setVisibility(View.GONE);
		    }
	    }

	    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null) playButton.setOnClickListener(this);

	    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null) pauseButton.setOnClickListener(this);

	    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
	    if (stopButton != null) stopButton.setOnClickListener(this);

	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    // Tells RecyclerView that content changes never change the list view's own size.
	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

	    boolean resetTimeView = false;
	    // These keys match onSaveInstanceState. A pending info item means a fetch was underway,
	    // which later forces a load with no age allowance.
	    if (savedInstanceState != null)
	    {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastFailedUrl = savedInstanceState.getString("LastBad7Html");
		    pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) resetTimeView = true;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) setTrackTitle(statusText);
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    Intent intent = getIntent();
	    if (intent != null && savedInstanceState == null)
        {
            // Only a fresh launch reads AutoPlayTrack, so recreation does not replay it; -1 means
            // no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

	    autoPlayFirst = false;

	    if (! Radio194807_PlaylistManager.isLoadingOrExpanding(this))
	    {
		    playlistIsExpandable = Playlist.isExpandable(this,
				    R.array.Radio194807_track_types, R.array.Radio194807_track_files);
		    if (playlistIsExpandable)
		    {
			    needRefreshAction = true;
				// 0 while restoring a track-info dialog or fetch, otherwise 86400000 ms, which is
				// 24 hours.
				long maxAge = showingTrackInfo || resetTimeView ? 0L : 86400000L;
			    loadPlaylistFile(maxAge);
		    }
		    else
		    {
			    // Non-expandable resources are built synchronously without the manager, and
			    // refreshAdapter shows them immediately.
			    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio194807/radio_playlist_586937_236164_194807";
			    builder = builder.withResources(this, R.array.Radio194807_track_files, R.array.Radio194807_track_titles,
					    R.array.Radio194807_track_descriptions, R.array.Radio194807_track_types);
			    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    builder.shuffleMode = getShuffleMode();
			    builder.repeatMode = Playlist.RepeatMode.OFF;
			    builder.ownerClassName = this.getClass().getName();
			    playlist = builder.build();
			    refreshAdapter();
            }
	    }
	    else
	    {
	    	// A fresh start while the manager is busy still needs the refresh flag, while after
	    	// recreation the restored flags stay.
	    	if (savedInstanceState == null)
		    {
			    playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio194807_track_types, R.array.Radio194807_track_files);
			    needRefreshAction = playlistIsExpandable;
		    }

		    // Resumes the spinner for an expansion still running from before.
		    if (Radio194807_PlaylistManager.isExpanding(this))
            {
            	startRefreshAnimation();
            }
	    }

	    // Let the volume keys control the music stream
	    setVolumeControlStream( AudioManager.STREAM_MUSIC );

	    AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

	    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    if (display != null)
	    {
		    displayRotation = display.getRotation();
	    }

	    // -1 takes the icon color from the theme until onToolbarSwatchReady supplies one.
	    applyColors(-1);
    }

	/**
	 * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView,
	 * and both of its exits clear showingTrackInfo. Cancelling the progress dialog cancels the
	 * fetch and removes the dialog, so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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
                        }).create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString(R.string.getting_track_info) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Without a running task the cancel only dismisses the dialog, which is
						// kept for reuse.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the menu, keeps or drops the share and refresh items, and starts a spinner that was
	 * requested before the menu existed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

	    // Show the share action in the app bar
	    if (showShareAction)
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

	    // refreshItem is captured here so later start and stop calls can reach the item.
	    if (needRefreshAction)
	    {
		    // EXPANDING PLAYLIST; SHOW THE REFRESH ACTION
		    refreshItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady)
		    {
			    startRefreshAnimation();
		    }
	    }
	    else
	    {
		    // NON-EXPANDING PLAYLIST; REMOVE THE REFRESH ACTION
		    refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	/**
	 * Cancels a running info fetch and drops the service reference; the unbind itself happens in
	 * onStop.
	 */
	@Override
    protected void onDestroy()
    {
	    if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingAudioItem = null;

        audioService = null;

	    super.onDestroy();
    }

	/**
	 * The repeat entries need a playlist. The shuffle entries always apply but are not marked
	 * processed, so they also reach the superclass. Refresh saves the scroll position and expands
	 * from the resources again. Share prefers the service's now-playing text and uri, then the
	 * playlist's current item, then the station name.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    int id = item.getItemId();
	    boolean processed = false;
	    switch (id)
	    {
		    case R.id.repeat_mode_off:
		    	if (playlist != null)
		    	{
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
		    		processed = true;
		    	}
			    break;

		    case R.id.repeat_mode_single:
			    if (playlist != null)
			    {
			    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			    	processed = true;
			    }
			    break;

		    case R.id.repeat_mode_all:
			    if (playlist != null)
			    {
			    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			    	processed = true;
			    }
			    break;

		    case R.id.shuffle_mode_off:
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    break;

		    case R.id.shuffle_mode_on:
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    break;

		    case R.id.stop:
			    if (audioService != null)
			    {
				    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio194807.this, audioService.getClass());
				    startService(stopIntent);
			    }

			    processed = true;
			    break;

		    case R.id.goto_current_track:
		    {
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	processed = true;
		    	break;
		    }

		    case R.id.refresh:
			    savePosition();
			    startPlaylistExpansion();
			    getEventName();
			    getActivityTitleForAnalytics();
			    processed = true;
			    break;

		    case R.id.share:
		    {
                String listeningTo = "";
                // With a current track, a title that reads the no-track string is skipped, and the
                // uri is appended only when it is shareable.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += currentItem.uri;
					}
                }
                else if (playlist != null && (playlist.getCurrentIndex() != -1))
                {
	                listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                processed = true;
                break;
            }

		    default:
		    	break;
	    }

	    if (processed)
	    {
		    return true;
	    }
	    else if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * The scroll position and playback state are saved on every pause, not only on exit.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields and hides each heading, divider and text
     * whose value is empty. For the progress dialog it starts the matching fetch for
     * pendingAudioItem: stream info for a live stream, asset info for a packaged file, remote info
     * otherwise. With nothing pending it removes itself.
     */
    @Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless showTrackInfo or restored state has marked the dialog as
			// showing and the view has been inflated.
			if (! showingTrackInfo || trackInfoView == null) return;

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistTitle != null) artistTitle.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumTitle = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumTitle != null) albumTitle.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearTitle = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearTitle != null) yearTitle.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text is laid out; an earlier
                        // scroll would be limited by the old content height.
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
			}
			else
			{
				if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
            if (pendingAudioItem != null)
			{
				final AudioItem item = pendingAudioItem;
				// A live stream whose uri equals lastFailedUrl, or is null, skips the fetch and
				// shows empty info at once.
				if ( item.type.isLiveStream() )
                {
                	if (isNotLastFailed(item.uri))
	                {
		                pendingAudioItem = item;
		                TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
		                {
			                @Override
			                public void onTrackInfo(StreamInfo info)
			                {
				                showTrackInfo(item, info);
			                }
		                };
		                StreamInfoTask streamTask = new StreamInfoTask(streamListener);
		                trackInfoTask = streamTask;
		                streamTask.execute(new String[] {item.uri});
		                return;
	                }

	                // The stream has no info, so just show an empty stream info dialog.
	                showTrackInfo(item, StreamInfo.empty());
	                return;
                }

                pendingAudioItem = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};

                // Asset paths are relative to the playlist folder: uri "a.mp3" in folder "f" opens
                // "f/a.mp3", and an empty folder leaves the uri as it is.
                if (item.isAsset())
                {
                	AssetInfoTask assetTask = new AssetInfoTask(listener);
                	trackInfoTask = assetTask;
                    try
                    {
                    	String fileName = item.uri;
	                    String folder = playlist != null ? playlist.folder : null;
	                    if ( folder != null && ! "".equals(folder) ) fileName = folder+"/"+fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        return;
                    }
                    catch (IOException e)
                    {
	                    // A missing asset ends the fetch, removes the progress dialog and shows an
	                    // error toast.
	                    e.printStackTrace();
	                    trackInfoTask = null;
	                    pendingAudioItem = null;
	                    if (handler != null)
	                    {
		                    handler.post(new Runnable()
		                    {
			                    @Override
			                    public void run()
			                    {
				                    removeDialog(DIALOG_GETTING_TRACK_INFO);
				                    Toast.makeText(Radio194807.this,
						                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			                    }
		                    });
	                    }
	                    return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
			}

			// With no pending item the progress dialog removes itself.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestSoundPermission. A granted storage
	 * permission sets the sound for pendingPermIndex, and an empty grantResults, as from an
	 * interrupted request, counts as denied. The pending state is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermType = -1;
		pendingPermIndex = -1;
	}

    /**
     * On return from the background, an expandable playlist is re-synced: a status of EXPANDED
     * expands from the resources again, SAVED reloads the file with a one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
	    if (playlistIsExpandable)
	    {
		    AdManager.refresh();

            PlaylistStatus status = Radio194807_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
	 * view first, so the restored dialog opens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
	    super.onSaveInstanceState(outState);
        if (pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
        outState.putString("LastBad7Html", lastFailedUrl);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
	    outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio and cache services and registers the three receivers. Each step is guarded,
	 * so repeated starts do not bind or register twice, and onStop undoes all of them.
	 * updateNowPlaying at the end refreshes the bar from any service reference kept from before.
	 */
	@Override
	protected void onStart()
    {
        super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);
        if ( ! audioServiceBound && ! bindingService )
        {
	        // Start the audio service and bind to it
	        bindingService = true;
	        // The START action rides on the bind intent, and BIND_AUTO_CREATE creates the service
	        // if it is not running.
	        Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

	    // Receive only actions that are broadcast by the audio service
		if (audioServiceReceiver == null)
		{
			// Registered with LocalBroadcastManager, so only broadcasts sent within this process
			// reach these receivers.
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

	    // Receive only actions that are broadcast by the ringtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Receive only actions that are broadcast by the playlist manager
	    if (playlistManagerReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.renbelix.narodnamuzika.Radio194807.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

	    updateNowPlaying();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters all receivers. It also stops the progress
	 * loop and the blink, and drops cached views so the next start looks them up again.
	 */
	@Override
    protected void onStop()
    {
		super.onStop();

	    if (playlistIsExpandable && ! Radio194807_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

        if (cacheSyncTask != null)
        {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
        }

        if ( audioServiceBound )
        {
            // Release the connection to prevent leaks
            unbindService(audioConnection);
            audioServiceBound = false;
	        bindingService = false;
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

	    // Stops the one-second progress loop that updateNowPlaying posts on the time view.
	    if (timeView != null) timeView.removeCallbacks(progressRunnable);

	    trackTitleView = null;

	    seekBar = null;
	    // The label is forced visible so it is not left hidden in the middle of a blink.
	    if (blinkTimer != null)
	    {
		    blinkTimer.stop();
		    if (timeView != null) timeView.setVisibility(View.VISIBLE);
	    }

	    stopRefreshAnimation();
    }

	/**
	 * A swatch of -1 means none; otherwise the control bar takes the toolbar color. The loaded
	 * color then goes to applyColors, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorSwatchPrimary, int loadedColor)
	{
		if (colorSwatchPrimary != -1)
		{
			toolbarColor = colorSwatchPrimary;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null)
			{
				audioControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(loadedColor);
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

	/**
	 * audio_main must provide the recycler view, which onCreate uses without a null check.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
