/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls wired to a bound
 * AudioService and cached files managed through a bound AudioCacheService. The playlist comes from
 * the Radio195602_PlaylistManager service, which is driven by intents. Its results come back as
 * local broadcasts to PlaylistManagerReceiver, which installs the playlist, syncs it with the
 * player and builds the adapter. Player state arrives through AudioServiceReceiver broadcasts and
 * the self-reposting progressRunnable. The track info dialog fetches its data in background tasks,
 * and that state survives recreation through the instance bundle. Service binding and receiver
 * registration happen in onStart and are undone in onStop, so every service reference can be null
 * outside that window.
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, which is why setupPlaylistAdapter passes this three times.
 */
public class Radio195602 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// The maximum age of the saved playlist, in milliseconds, passed to the playlist manager when loading it.
	protected static final long MIN_UPDATE_INTERVAL = 1000L * 60 * 60 * 24; // 24 hours

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Asset path given to PlaylistExpander.path, both when onCreate builds the playlist directly
	 * and when loadPlaylistFromResources asks the manager to expand it.
	 */
	private static final String PLAYLIST_PATH = "Radio195602/radio_playlist_586937_236164_195602";
	/**
	 * File name the playlist manager loads from, saves to and expands into; the cache autoplay
	 * path also passes it to createLoadIntent so the playlist can be reloaded later.
	 */
	private static final String PLAYLIST_FILE = "Radio195602_playlist.json";

	/**
	 * Named preferences that hold the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE; this store is separate from getPreferences(MODE_PRIVATE), which
	 * savePlaylistState uses.
	 */
	private static final String PREFERENCES_NAME = "com.renbelix.narodnamuzika.AudioActivity";
	/**
	 * Keys in the activity's private preferences written by savePlaylistState;
	 * setupPlaylistAdapter reads PLAYLIST_INDEX back to restore the list scroll position.
	 */
	private static final String PLAYLIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Returned as the analytics type and lowercased into the event name, giving "radio_event".
	 */
	private static final String CATEGORY = "Radio";

	// Audio item context menu
	private static final int SET_RINGTONE_CONTEXT_MENU = 1;
	/**
	 * Each constant is used as a menu group id, while the item id carries the row position. The
	 * three sound constants are also the permission request codes that onRequestPermissionsResult
	 * switches on, so they must stay distinct.
	 */
	private static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU = 2;
	private static final int SET_ALARM_SOUND_CONTEXT_MENU = 3;
	private static final int SHARE_STREAM_CONTEXT_MENU = 4;
	private static final int TRACK_INFO_CONTEXT_MENU = 6;
	/**
	 * These groups are dispatched by onContextItemSelected purely by group id.
	 */
	private static final int CACHE_CONTEXT_MENU = 11;
	private static final int DOWNLOAD_CONTEXT_MENU = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU = 13;
	private static final int PLAY_NOW_CONTEXT_MENU = 14;
	private static final int PLAY_LATER_CONTEXT_MENU = 15;
	private static final int PAUSE_CONTEXT_MENU = 16;
	private static final int STOP_CONTEXT_MENU = 17;
	private static final int RESET_PROGRESS_CONTEXT_MENU = 18;
	private static final int DELETE_FILE_CONTEXT_MENU = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent is reachable for
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int barColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with R.string.no_track to decide whether to blank the title when
	 * playback stops.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it is
	 * null until binding completes, so nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by the cache connection callbacks; onStart binds only while it is false and onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so no reconciliation pass outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState for the section views and the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, reset to 0 for each new info and reapplied after the
	 * dialog is filled.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by applyTrackInfo, saved in the bundle and shown by
	 * onPrepareDialog, which hides any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. When it is non-null it is saved as "GettingTrackInfo", so
	 * a recreated activity knows a fetch was running. It is cleared by showTrackInfo, by
	 * cancelling the progress dialog, by an asset read failure and in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * Current background fetch; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch returned null. isNewBadHtml compares against
	 * it, so that stream skips the fetch and shows empty info straight away.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from the track type and file resources; it gates the load in onCreate, the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both playlist and service are ready;
	 * onServiceConnected and setupPlaylistAdapter clear it after acting on it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean savedOnRetain;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. While it is null,
	 * startRefreshProgress only records the request in refreshInProgress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True means the refresh animation should start once the menu item exists; it is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept; set only when the playlist is expandable.
	 */
	private boolean refreshAvailable;
	/**
	 * True while dialog 2 is showing; cleared by its OK button or by cancelling, and saved so a
	 * recreated activity refills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. onServiceConnected may swap it for the service's own instance when
	 * both are the same playlist, so they then share one object.
	 */
	private Playlist playlist;
	private CacheLoader cacheRequest;
	/**
	 * Looked up lazily by resetProgress and cleared in onStop.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Cached title view. playTrack and onStop null it so that the next updateNowPlayingUi rewrites
	 * the title, because that method sets the title only while this is null.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the station index has not been read yet.
	 */
	int stationIndex = -1;

	// Permissions management
	private int pendingPermRequest = -1;
	/**
	 * Paired with pendingPermRequest: that field holds a sound context-menu id and this one holds
	 * the row position. -1 in both means no request is pending, and every path that ends a request
	 * resets both.
	 */
	private int pendingPermType = -1;

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so each message updates one Toast with setText instead
	 * of building a new one.
	 */
	private Toast toast = null;
	/**
	 * Starting value kept until applyToolbarColors assigns a theme or swatch colour.
	 */
	private int toolbarColor = -536870913;
	private int toolbarColorAlt = -536870913;
	/**
	 * serviceBound is set by the connection callbacks, while serviceBindingStarted stops onStart
	 * and playTrack from binding again while a connection is still pending; onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingStarted = false;
	/**
	 * These flags decide which sound and share items the context menu offers and whether
	 * onContextItemSelected acts on them; the ringtone item also needs a cellular phone.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created without a looper argument, so it uses the constructing thread's looper.
	 * showTrackInfo and the track info error paths post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Row from the "AutoPlayTrack" launch extra, read only on a fresh launch. It is played once
	 * the playlist and service are both ready and then reset to -1; it takes precedence over
	 * autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when binding to AudioService completes. It refreshes the now-playing display,
	 * reconciles the two playlists and then performs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder only wraps a reference, and get() can yield null, which is why
			// audioService is null-checked below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updateNowPlayingUi();

			// Restores the blinking time display when the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// Syncing and autoplay need the playlist. If it has not arrived yet,
			// setupPlaylistAdapter does the autoplay later, once the manager's broadcast installs
			// it.
			if (playlist != null && audioService != null)
			{
				// Synchronize audio service playlist with the activity playlist.
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks receives the activity's playlist, with autostart off so
				// that handing it over does not start playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The audio service needs to have the activity's playlist restored.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopting the service's instance keeps its current index and playback state,
					// and the adapter is pointed at it so the rows show what is really playing.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit track wins over autoPlayPending, which plays row 0; each is cleared
				// after use so it fires only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag changes; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service, which the menu actions, isFileCached and CacheSyncTask use
	 * directly; when it is unbound those actions fall back to intents.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			// The current cache file is named first, then the per-activity cache file is handed to
			// mergeAndDeleteCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195602_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// cacheRequest is also dropped, so nothing holds a request bound to the lost service.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the visibility of the current time display while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// blinkOn flips after each tick, so successive ticks alternate visible and invisible;
			// stopBlinking leaves the view visible.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position once a second. It reposts
	 * itself only while the service reports playing, so pausing or stopping ends the chain.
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
					int seconds = audioService.getPosition();
					// A position of -1 means none is available, so the text falls back to "0:00".
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormatter.format(seconds));
					}
					else
					{
						seekBar.setProgress(seconds);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the repost goes
					// through timeCurrentView.
					int seconds = audioService.getPosition();
					if (seconds != -1)
						setCurrentTimeText(TimeFormatter.format(seconds));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line for an item. A title is followed by the non-empty fields among album,
	 * artist and item.year in parentheses, and then the URI if it is shareable. Title "Song",
	 * album "A", no artist and year "1999" gives "Song (A, 1999)". Without a title, only the URI
	 * is used. The result is always formatted through R.string.listening_to.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String genre = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				text += itemTitle;

				// Commas go only between fields that are present, so a lone artist yields "Song
				// (Artist)" with no stray separators.
				if (hasAlbum || hasArtist || hasGenre)
				{
					text += " (";

					if (hasAlbum)
					{
						text += album;

						if (hasArtist)
							text += ", " + artist;

						if (hasGenre)
							text += ", " + genre;
					}
					else if (hasArtist)
					{
						text += artist;

						if (hasGenre)
							text += ", " + genre;
					}
					else if (hasGenre)
						text += genre;

					text += ")";
				}

				// Only a shareable URI is appended, separated from the title part by a single
				// space.
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a sound once external storage write permission is held. If the permission is missing,
	 * it either shows a rationale dialog or requests it directly with soundType as the request
	 * code. onRequestPermissionsResult then continues, using the row saved in pendingPermType.
	 */
	private void setAsSoundWithPermission(int soundType, int position)
	{
		pendingPermRequest = soundType;
		pendingPermType = position;

		// The soundType and position are saved first because the permission result arrives later
		// in a separate callback.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the sound menu id, which is how
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Radio195602.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermRequest);
								break;

							// The negative button shares this listener, so anything but OK
							// abandons the request.
							default:
								pendingPermRequest = -1;
								pendingPermType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermRequest = -1;
						pendingPermType = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				soundType);
			// Returning here keeps the pending values alive for onRequestPermissionsResult, which
			// clears them.
			return;
		}

		// Permission already granted.
		switch (soundType)
		{
			// Maps the menu id to a RingtoneManager type; an unknown id sets nothing but still
			// clears the pending request below.
			case SET_RINGTONE_CONTEXT_MENU:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_SOUND_CONTEXT_MENU:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_SOUND_CONTEXT_MENU:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing ageMillis as the maximum
	 * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter falls back to expanding from resources.
	 */
	private void loadPlaylist(long ageMillis)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.action.LOAD", null,
			this, Radio195602_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	/**
	 * Called by a track info task's listener. The task and pending item are cleared at once, and
	 * the dialog work is posted to the handler, where the progress dialog is removed before the
	 * info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removing dialog 3 instead of dismissing it discards it, so the next
					// showDialog(3) builds a fresh one and runs onPrepareDialog again.
					removeDialog(3);

					applyTrackInfo(item, info);

					// A new track's info always opens scrolled to the top; only a recreated dialog
					// reuses a saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the activity playlist and on the service playlist, which can be
	 * separate objects, and stores the mode name under PLAYLIST_MODE so getShuffleMode prefers it
	 * from then on. commit() writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is updated through its own setter and the activity playlist directly. The mode
	 * is stored under REPEAT_MODE, which is read back when a saved playlist is loaded but ignored
	 * after an expansion.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void applyTrackInfo(AudioItem item, StreamInfo info)
	{
		// StreamInfo.empty() is compared by identity and counts as no info, so only the item's own
		// title and description are shown.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// When the stream reports a song, it is added under the item title after a blank line;
			// for "Radio X" playing "Y", the title becomes "Radio X", an empty line, then "Y".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

			// A non-zero status selects the online text; zero selects offline.
			int metadataStatusID = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

			trackInfoShoutcast = getString(metadataStatusID) + lineSeparator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections for every item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds a two-button confirmation with one listener for both buttons, so the listener must
	 * switch on the button id; back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the service is playing and holds this playlist; in every other
		// case the play button is shown. Both buttons are looked up lazily.
		boolean playing = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives; any other case returns false.
	 */
	private boolean isFileCached(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URI that differs from the last stream whose info fetch failed; null
	 * always returns false.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Explains, then opens the system screen where the user can allow this package to modify
	 * system settings. The outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which
	 * retries setAsSoundWithPermission with the saved values.
	 */
	private void requestWriteSettingsPermission(int soundType, int position)
	{
		pendingPermRequest = soundType;
		pendingPermType = position;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingPermRequest = -1;
						pendingPermType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermRequest = -1;
				pendingPermType = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the player while keeping the track the player
	 * is on. If the service already holds a different playlist, it returns without touching the
	 * service, so that playback continues. If the service holds no playlist, the new one is
	 * installed directly.
	 */
	private void syncPlayerPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();

			if (playerPlaylist != null)
			{
				Playlist.prepare();
				// The check is against the field, while the rest works on the parameter; the
				// receivers pass the field, so both refer to the same object.
				if (!playerPlaylist.isIdentical(this.playlist))
				{
					if (playerPlaylist.isSamePlaylist(playlist))
					{
						// Starts from the player's own current index and keeps it only when that
						// row really is the service's current item.
						int trackIndex = playerPlaylist.getCurrentIndex();

						boolean isMatch = false;

						if (trackIndex != -1)
						{
							AudioItem playerItem = playerPlaylist.getItem(trackIndex);
							isMatch = AudioItem.areSame(playerItem, audioService.getCurrentItem());
						}

						if (!isMatch)
						{
							AudioItem item = audioService.getCurrentItem();

							if (item != null)
							{
								// Otherwise the new playlist is searched by item and then by URI;
								// when both fail the index stays -1 and the playlist's own current
								// index is kept.
								trackIndex = playlist.indexOf(item);

								if (trackIndex == -1)
									trackIndex = playlist.indexOfUri(item.uri);
							}
							else
								trackIndex = -1;
						}

						if (playlist.isValidIndex(trackIndex))
							playlist.setCurrentIndex(trackIndex);
					}
					else
						return;
				}

				// The new playlist takes over the player's state before it replaces the service's
				// playlist.
				playlist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Empty or null text shows nothing; otherwise the one Toast is created on first use.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int accentSwatch)
	{
		// -1 means no accent swatch, so the toolbar theme's text colour is used when the theme
		// resolves; otherwise the swatch is used as is.
		if (accentSwatch == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			toolbarColor = accentSwatch;

		// The alternate colour falls back to toolbarColor unless the toolbar theme supplies an
		// accent colour.
		toolbarColorAlt = toolbarColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);

		// Tints play, pause and stop and recolours the title and time text; each view may be
		// absent and is skipped if so.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(toolbarColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if (stop != null)
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	private void setAsSound(int position, int soundType)
	{
		// Checks run in order (storage mounted, playlist present, index valid, not a live stream,
		// phone present for ringtones), and each failure shows its own toast. Only when all pass
		// is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					// Live streams cannot be saved as a sound, so the toast names the requested
					// sound type instead.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Don't allow ringtones on devices without a phone.
						if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService reports back with RINGTONE_SET or ERROR
							// broadcasts, which SetRingtoneReceiver is registered for in onStart.
							Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
							setSoundIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							setSoundIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							setSoundIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								soundType);
							startService(setSoundIntent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			// The external storage directory is not available, so the file cannot be written.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Plays a row through the service. The index is set on the playlist first, so the playlist
	 * handed to the service already points at the row. The item comes from the adapter, so an
	 * unbound service or a missing adapter item does nothing. recyclerView must already exist.
	 */
	protected void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// The play intent carries the row as TRACK_INDEX, and startService delivers it even
			// before binding completes.
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updateNowPlayingUi rewrite the title for the new
			// track.
			trackTitleView = null;

			// If the service is not bound yet, it binds with the same intent and leaves the UI
			// update to onServiceConnected.
			if (!serviceBound)
			{
				serviceBindingStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlayingUi();
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so saved state and the Stopped check
	 * see the latest text.
	 */
	protected void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Only RingtoneManager's ringtone, notification and alarm types are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static String getAnalyticsEventName()
	{
		return CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
	 * from the path and current modes is set as the manager's current playlist before the EXPAND
	 * intent starts. The intent carries the ids of the four parallel arrays and asks for a save
	 * afterwards. The refresh animation starts here and stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	protected void loadPlaylistFromResources()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio195602_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195602_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195602_track_files);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195602_track_titles);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195602_track_descriptions);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195602_track_types);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It restores the scroll
	 * position saved by savePlaylistState and then runs any pending autoplay.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195602));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// This position comes from the activity's private preferences, not from getPrefs; when
		// nothing is saved it defaults to row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int position = preferences.getInt(PLAYLIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null)
		{
			// Autoplay starts only if the service is stopped, or paused on another playlist. If
			// the service is playing anything, it is left alone, but autoPlayTrack is still
			// cleared.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request it returns early, which leaves autoPlayPending as it
				// is.
				if (!autoPlayPending)
					return;

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	protected SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise the playlist's mode is used, then the service's, then
	 * SEQUENTIAL. An unknown saved name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;

			if (audioService != null)
				return audioService.getShuffleMode();

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (-1 when none is fully visible, stored as 0) and, when a
	 * playlist exists, its playback state name and current index. onPause and the refresh action
	 * call it.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
			return;

		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentPosition == -1)
			currentPosition = 0;

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt(PLAYLIST_INDEX, currentPosition);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whatever its state, so paused and stopped
	 * also count.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing until timeCurrentView has been looked up; otherwise it stops the timer and
	 * leaves the time visible.
	 */
	protected void stopBlinking()
	{
		if (blinkHandler != null && timeCurrentView != null)
		{
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android 6.0 there is no separate write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A phone type of PHONE_TYPE_NONE means that the device has no cellular phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	protected void startRefreshProgress()
	{
		boolean pending;

		// With the menu item present, the progress view is expanded now and nothing stays pending;
		// without it, refreshInProgress keeps the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;

		refreshInProgress = pending;
	}

	/**
	 * Sets the seek bar to 0, if one is found, and the time text to "0:00".
	 */
	protected void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the progress view if the menu item exists and always clears the pending flag.
	 */
	protected void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshInProgress = false;
	}

	/**
	 * Redraws the title, time and play/pause buttons, but only when the service holds this
	 * playlist.
	 */
	protected void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// A cached title view means broadcasts have kept the title current, so the title
				// is only written after the cache was cleared.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Update the track time display.
				int position = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Any queued runnable is removed before posting, so repeated calls leave one
				// update chain instead of several.
				if (audioService.isPlaying() && (timeCurrentView != null))
				{
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets the activity playlist as the manager's current playlist before the SAVE intent starts;
	 * completion is reported as PLAYLIST_SAVED.
	 */
	protected void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.action.SAVE", null, this,
			Radio195602_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio195602_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	protected void startBlinking()
	{
		if (blinkHandler != null)
			blinkHandler.start();
	}

	/**
	 * Negative positions, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each item is added with the action as its group and the row as its id;
		// onContextItemSelected reads both back. Invalid rows get no menu items.
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item, and the header then shows
				// its title.
				menu.add(TRACK_INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone item appears only when ringtones are allowed and the device has a
			// cellular phone.
			if (ringtoneAllowed && hasCellularPhone())
				menu.add(SET_RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(SET_NOTIFICATION_SOUND_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(SET_ALARM_SOUND_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(SHARE_STREAM_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195602_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return CATEGORY;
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
	 * Handles the return from the write-settings screen. Whether the permission was granted is
	 * read again through canWriteSettings, not from resultCode; if granted, the request continues
	 * with the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermRequest != -1 && pendingPermType != -1)
					setAsSoundWithPermission(pendingPermRequest, pendingPermType);
			}
			else
			{
				pendingPermRequest = -1;
				pendingPermType = -1;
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
	 * Handles the control buttons. Play hands the activity playlist to the service and plays its
	 * current index (0 when there is no playlist). Previous and next go to the service only when
	 * it holds this playlist; otherwise they just move the playlist's index and redraw the rows,
	 * with no playback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.indicator_shuffle:
				{
					// Toggles between the two modes by reading the current one through
					// getShuffleMode, so a saved preference decides the starting point.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}

				case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
					// starts from OFF.
					Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (currentRepeatMode)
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The row travels as the item id; -1 is not a row, so the item goes to the superclass.
		int position = menuItem.getItemId(); // Get the row that triggered the context menu
		if (position == -1)
			return super.onContextItemSelected(menuItem);

		// Each case is chosen by group id. A case that ends with break leaves the switch and still
		// returns true at the bottom.
		switch (menuItem.getGroupId())
		{
			case SET_RINGTONE_CONTEXT_MENU:
			{
				if (ringtoneAllowed)
				{
					// Write-settings access is secured first; storage permission follows inside
					// setAsSoundWithPermission.
					if (canWriteSettings())
						setAsSoundWithPermission(SET_RINGTONE_CONTEXT_MENU, position);
					else
						requestWriteSettingsPermission(SET_RINGTONE_CONTEXT_MENU, position);

					return true;
				}

				break;
			}

			case SET_NOTIFICATION_SOUND_CONTEXT_MENU:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(SET_NOTIFICATION_SOUND_CONTEXT_MENU, position);
					else
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_CONTEXT_MENU, position);

					return true;
				}

				break;
			}

			case SET_ALARM_SOUND_CONTEXT_MENU:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(SET_ALARM_SOUND_CONTEXT_MENU, position);
					else
						requestWriteSettingsPermission(SET_ALARM_SOUND_CONTEXT_MENU, position);

					return true;
				}

				break;
			}

			case TRACK_INFO_CONTEXT_MENU:
			{
				// The track info is retrieved in the background once the progress dialog is prepared.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog(3)
						// reads it to choose and start the fetch.
						pendingItem = item;

						showDialog(3);
					}
				}

				return true;
			}

			case SHARE_STREAM_CONTEXT_MENU:
			{
				if (shareAllowed)
				{
					Intent share = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if (item != null)
						{
							String text = buildShareText(item);
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (share != null)
					{
						startActivity(share);
						return true;
					}
				}

				break;
			}

			case CACHE_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// The notification id is the request code of the play PendingIntent, so
						// each download gets a separate pending intent instead of one that differs
						// only by extras.
						int notificationId = IdGenerator.next();
						Playlist source = playlist;
						String trackTitle = item.title;

						// This PLAY intent is started by the cache service once the file has
						// downloaded. It carries the row, playlist id, manager prefix, optional
						// title and a PendingIntent that reloads the playlist file.
						Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (source != null)
							intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", source.id);

						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
							Radio195602_PlaylistManager.getPrefix());
						if ((trackTitle != null) && (!trackTitle.isEmpty()))
							intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);

						// Create the pending intent that will be used to reload the playlist.
						Intent reloadIntent = Radio195602_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILE);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.next(), reloadIntent, 0));

						// Create the pending intent that will be used by the audio cache service
						// to start playback once the file finishes downloading.
						PendingIntent pendingIntent = PendingIntent.getService(this,
							notificationId, intent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the same pending intent starts it.
							if (audioCacheService != null)
								audioCacheService.download(item.uri, false, true, pendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							// A null pending intent shows an error toast and still reports the
							// item as handled.
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}

				break;
			}

			case DOWNLOAD_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Queues without autoplay, using the bound service or a DOWNLOAD intent
						// with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(item.uri);
							return true;
						}

						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				break;
			}

			case CANCEL_DOWNLOAD_CONTEXT_MENU:
			{
				// Cancelling needs the bound cache service; otherwise the case falls through to
				// the final return true.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}

				break;
			}

			case PLAY_NOW_CONTEXT_MENU:
			case PLAY_LATER_CONTEXT_MENU:
			{
				// Play now and play later both start the row immediately.
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;
			}

			case PAUSE_CONTEXT_MENU:
			{
				// Only the row the service is currently on in this same playlist can be paused, or
				// stopped in the next case.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;
			}

			case STOP_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;
			}

			case RESET_PROGRESS_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null)
				{
					// For the current row, playback is stopped and its stored progress reset; any
					// other row only gets its progress reset, which needs the cache service. The
					// rows are redrawn whenever something changed.
					boolean refreshList = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);

						refreshList = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refreshList = true;
					}

					if (refreshList)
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

			case DELETE_FILE_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// Deletes through the bound cache service, or sends a DELETE intent with
						// the URI when it is unbound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
						startService(deleteIntent);
						return true;
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195602_activity_title);

		// Inflates the radio controls into the stub and hides the stub if inflation returns null,
		// before the buttons are looked up.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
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

		// recyclerView is used without a null check here and in later methods, so the layout must
		// contain the recycler id.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the station index has not been read, so the default index is loaded once.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		// Whether the track info dialog is being shown or its info is being retrieved.
		boolean trackInfoActive;

		if (savedInstanceState != null)
		{
			// These keys must match onSaveInstanceState exactly. A restored pendingItem marks
			// track info as active even if the dialog itself was not showing.
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				trackInfoActive = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and restart
			// its animation after recreation.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so a recreated activity does not
		// autoplay the same track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation.
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is made; the pending
		// broadcast delivers the playlist.
		if (!Radio195602_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195602_track_types, R.array.Radio195602_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;

				// 0 instead of MIN_UPDATE_INTERVAL is passed when track info state was restored.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? MIN_UPDATE_INTERVAL : 0L);
			}
			else
			{
				// The playlist is not expandable, so set it up from the resources now.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built here from the four resource arrays and shown
				// at once, with no manager round trip.
				expander.path = PLAYLIST_PATH;

				expander = expander.withResources(this,
					R.array.Radio195602_track_files,
					R.array.Radio195602_track_titles,
					R.array.Radio195602_track_descriptions,
					R.array.Radio195602_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				setupPlaylistAdapter();
			}
		}
		else
		{
			// Without saved state, the expandable flags are computed here; with saved state, the
			// restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195602_track_types, R.array.Radio195602_track_files);
				refreshAvailable = playlistExpandable;
			}

			// If an expansion is already running, the refresh animation is requested, pending
			// until the menu exists.
			if (Radio195602_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display is taken from the window manager service and its rotation stored.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// Theme colours are applied now; onToolbarSwatchReady recolours the controls once swatches
		// are known.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// Dialog 2 is the track info alert. Its inflated view is kept in trackInfoView, so
				// onPrepareDialog can fill it on each showing.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case 3:
			{
				// Dialog 3 is an indeterminate progress dialog shown while info is fetched.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the fetch and removes the dialog, so its listener
						// never shows a result.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is always shown as an action when enabled and removed otherwise.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item survives only while a refresh is possible, and a refresh requested
		// before the menu existed starts its animation now.
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshProgress();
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
		// The running fetch is cancelled, and the item and service references are dropped before
		// the superclass tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before re-expanding, so setupPlaylistAdapter can
				// return to it afterwards.
				savePlaylistState();
				loadPlaylistFromResources();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;

				break;
			}

			case R.id.share:
			{
				// Share text prefers what the service is playing. It uses the now-playing title
				// unless it equals no_track, and appends a shareable URI. Otherwise it uses the
				// playlist's current item. If both give nothing, it falls back to the station
				// name.
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0
						&& !(trackTitle.equals(getString(R.string.no_track))))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
							text += " ";

						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = buildShareText(playlist.getCurrentItem());

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items return false, so after the mode is set the superclass also
				// sees the selection.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			default: // No action
			{
				handled = false;
				break;
			}
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are saved on every pause.
		savePlaylistState();
		savedOnRetain = false;
	}

	/**
	 * For dialog 2, fills the sections from the trackInfo fields. For dialog 3, starts the fetch
	 * that matches pendingItem: a stream info task for live streams, an asset task for bundled
	 * files, or a remote task for anything else. Every result ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Only while the dialog is meant to show, and its view exists, is anything filled in.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
					? trackInfoTitle : getString(R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section shows heading, divider and text together when its string is non-empty
			// and hides all three otherwise; the sections below follow the same rule.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);

				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);

				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);

				if (artistLine != null)
					artistLine.setVisibility(View.GONE);

				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);

				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);

				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);

				if (albumLine != null)
					albumLine.setVisibility(View.GONE);

				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);

				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);

				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);

				if (yearLine != null)
					yearLine.setVisibility(View.GONE);

				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);

				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);

				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);

				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);

				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text is laid out, letting
						// a restored offset land.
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);

				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);

				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// A live stream is fetched only if it is not the last failed URI; a known failure
				// shows empty info at once.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;

						StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								if (info != null)
									showTrackInfo(item, info);
								else
								{
									// A null result records the URI, so the next request for this
									// stream skips the network and shows empty info.
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamInfo.empty());
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;

				final TrackInfoTask.Listener receiver = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};

				// Asset items are read through an AssetFileDescriptor for the URI under the
				// playlist folder; folder "music" and URI "a.mp3" open "music/a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(receiver);
					trackInfoTask = task;

					try
					{
						String fileName = item.uri;
						String rootFolder = (playlist != null) ? playlist.folder : null;
						if (rootFolder != null && !"".equals(rootFolder))
							fileName = rootFolder + "/" + fileName;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch is abandoned, the progress
						// dialog removed and the item title shown as a toast.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									showToast(item.title);
								}
							});
						}

						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(receiver);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// and an error toast shown.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						showToast(getString(R.string.error_could_not_get_selected_item));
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

	/**
	 * Request codes are the sound menu ids set by setAsSoundWithPermission. When permission is
	 * granted, the sound is set for the row kept in pendingPermType. An empty result array counts
	 * as not granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_CONTEXT_MENU:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermType, RingtoneManager.TYPE_RINGTONE); // Continue where we left off.

				break;
			}

			case SET_NOTIFICATION_SOUND_CONTEXT_MENU:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermType, RingtoneManager.TYPE_NOTIFICATION); // Continue where we left off.

				break;
			}

			case SET_ALARM_SOUND_CONTEXT_MENU:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermType, RingtoneManager.TYPE_ALARM); // Continue where we left off.

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Regardless of whether or not the permission request was granted, reinitialize the pending parameters
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// After a restart the manager's status decides the action: EXPANDED re-expands from
			// resources, and SAVED reloads the file with the 24-hour maximum age.
			PlaylistStatus status = Radio195602_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(MIN_UPDATE_INTERVAL);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		savedOnRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the value already in trackInfoScrollY is not saved.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binding starts with a START intent marked with player type 3; serviceBindingStarted
		// prevents a second bind while the first is pending.
		if (!serviceBound && !serviceBindingStarted)
		{
			serviceBindingStarted = true;
			Intent playerServiceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
				this, AudioService.class);
			playerServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(playerServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager, so they only get broadcasts
		// sent inside this app process. Each is created only if it is null, so a repeated onStart
		// does not register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the controls at once, using whatever service reference is still set from an
		// earlier binding.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved only when the manager is not already saving or
		// expanding, which avoids overlapping writes to the same file.
		if (playlistExpandable && !Radio195602_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both binding flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}

		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Progress callbacks and cached views are dropped and blinking and refresh stop, so no
		// timer touches views while the activity is stopped.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);

		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int barSwatch, int accentSwatch)
	{
		// -1 means no bar swatch; otherwise the controls bar takes its colour, and the accent is
		// always passed on.
		if (barSwatch != -1)
		{
			barColor = barSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(barColor);
		}

		applyToolbarColors(accentSwatch);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the playlist manager results. LOADED installs the saved playlist with the saved
	 * repeat mode. NOT_LOADED falls back to expanding from resources. EXPANDED installs the
	 * expanded playlist with repeat OFF. An ERROR broadcast with ERROR_EXPANDING stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A playlist was loaded by Radio195602_PlaylistManager
				boolean samePlaylist = (audioService != null &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// samePlaylist was computed against the old playlist before it is replaced; it is
				// also true when the service has no playlist, and false when the service is
				// unbound.
				SharedPreferences preferences = getPrefs();
				String savedRepeatMode = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio195602_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Repeat takes the saved mode, OFF when none is saved. Shuffle takes whatever
					// getShuffleMode returns.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlayerPlaylist(playlist);
					setupPlaylistAdapter();
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Failed to load the playlist, so expand it from the resources.
				loadPlaylistFromResources();
			}
			else if ("com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// A playlist was expanded by Radio195602_PlaylistManager
				boolean samePlaylist = (audioService != null &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// An expanded playlist always starts with repeat OFF; unlike a load, it is not
				// saved here, because the expand request already asked for a save.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio195602_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlayerPlaylist(playlist);
					setupPlaylistAdapter();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if (!"com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.renbelix.narodnamuzika.Radio195602.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR broadcast reaches this branch; PLAYLIST_SAVED needs no handling. A
				// status name unknown to PlaylistStatus makes valueOf throw
				// IllegalArgumentException.
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}

						default:
							break;
					}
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

	/**
	 * Mirrors player broadcasts into the controls, but ignores every broadcast unless the service
	 * holds this playlist. A state change redraws buttons, title, time and blinking, then
	 * refreshes the rows so their play states update.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					case Preparing:
					{
						// Preparing shows the pause button and a zeroed time before playback
						// really starts.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					case Playing:
					{
						// Playing goes through updateNowPlayingUi, which restarts the one-second
						// progress chain.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in seconds, the same unit the progress runnable uses; a
					// missing extra shows "0:00".
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String info = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Real text is blanked instead if the service has
				// stopped and the title is not already no_track.
				if (info == null || info.length() == 0)
					info = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						info = "";
					}
				}

				setTrackTitle(info);
			}
			else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
				&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// Only ERROR reaches this branch, and its message replaces the title when present;
				// TRACK_CHANGED needs no handling here.
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player, on a background thread.
	 * activity must be assigned before execute, because doInBackground dereferences it first. The
	 * result tells onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio195602 activity;

		@Override
		protected final Boolean doInBackground(Void... nothing)
		{
			boolean recycleObject = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Checked once per pass; QUEUED items are re-enqueued only when downloads are
				// allowed.
				boolean allowMobileDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead, and the isLoaded checks below keep any row from being treated as
					// current.
					AudioItem currentItem = (isLoaded) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0, length = activity.playlist.size(); (i < length) && (!isCancelled()); i++)
					{
						AudioItem currentTrack = activity.playlist.getItem(i);

						if (currentTrack != null)
						{
							String currentFilename = currentTrack.uri;
							boolean isCurrentTrack = currentTrack.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(currentFilename))
							{
								CacheItem currentCacheItem = activity.audioCacheService.getCacheItem(currentFilename);

								// A downloaded flag is cleared when the cached file no longer
								// exists.
								if (currentCacheItem.downloaded)
								{
									if (!activity.isFileCached(currentCacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(currentFilename, false);
										recycleObject = true;
									}
								}
								else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is either confirmed as
									// downloaded, when the file exists, or reset to NONE.
									if (!activity.isFileCached(currentCacheItem.fileName))
										activity.audioCacheService.setStatus(currentFilename, CacheItem.CacheState.NONE);
									else
										activity.audioCacheService.setDownloaded(currentFilename, true);

									recycleObject = true;
								}

								// Re-launch queued files as necessary.
								CacheItem.CacheState status = currentCacheItem.state;
								// Queued downloadable non-live tracks are enqueued again. PLAYING
								// or STREAMING records for any track other than the player's
								// current one become STOPPED.
								if (allowMobileDownload && (status == CacheItem.CacheState.QUEUED))
								{
									if (currentTrack.isDownloadable() && (!currentTrack.type.isLiveStream()))
										activity.audioCacheService.enqueueDownload(currentTrack.uri);
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!isLoaded) || (!isCurrentTrack)))
								{
									activity.audioCacheService.setStatus(currentFilename, CacheItem.CacheState.STOPPED);
									recycleObject = true;
								}
							}

							// The player's current track is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused; a stopped player leaves its record
							// alone.
							if (isLoaded && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(currentFilename, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(currentFilename, CacheItem.CacheState.PLAYING);

									recycleObject = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(currentFilename, CacheItem.CacheState.PAUSED);
									recycleObject = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the download flags are reconciled; no play
					// states are touched.
					for (int i = 0, length = activity.playlist.size(); (i < length) && (!isCancelled()); i++)
					{
						AudioItem currentTrack = activity.playlist.getItem(i);

						if (currentTrack != null)
						{
							String currentFilename = currentTrack.uri;

							if (activity.audioCacheService.hasItem(currentFilename))
							{
								CacheItem currentCacheItem = activity.audioCacheService.getCacheItem(currentFilename);

								if (currentCacheItem.downloaded)
								{
									if (!activity.isFileCached(currentCacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(currentFilename, false);
										recycleObject = true;
									}
								}
								else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!activity.isFileCached(currentCacheItem.fileName))
										activity.audioCacheService.setStatus(currentFilename, CacheItem.CacheState.NONE);
									else
										activity.audioCacheService.setDownloaded(currentFilename, true);

									recycleObject = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(recycleObject);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only when a record changed, the task was not cancelled and the list
		 * still exists.
		 */
		@Override
		protected final void onPostExecute(Boolean data)
		{
			if (!isCancelled() && data && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
