/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback by
 * sending action intents to a bound AudioService while an AudioCacheService tracks downloads. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved as a JSON
 * file by Radio195537_PlaylistManager, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. Service state, position and now-playing broadcasts update the title,
 * time text, buttons and list. A track's context menu can set it as a ringtone, notification or
 * alarm sound once permissions are granted, share it, show its info, or manage cached copies.
 * onStart binds both services and registers the receivers, and onStop undoes all of it and saves
 * the playlist.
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
 * The activity is its own click, row-click and row-context-menu listener, so every control and
 * list row calls back into the methods below.
 */
public class Radio195537 extends AndromoActivity implements View.OnClickListener,	PlaylistAdapter.ItemClickListener,	PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; it stays null until the
	 * first bind completes, so every use checks for null first.
	 */
	private AudioService			audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;
	private CacheSyncTask    cacheTask;
	private TextView currentTimeView;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	/**
	 * Flipped on each blinkTask tick to make the time text flash while playback is paused.
	 */
	private boolean					timeVisible	= false;
	/**
	 * Stays -1 until onCreate resolves the default station; the station name is the last-resort
	 * share text.
	 */
	int stationIndex = -1;
	private int toolbarSwatchColor;
	/**
	 * The pending type (1, 2 or 3) and track index carry a ringtone request across the permission
	 * dialogs and activity results; -1 in either means nothing is pending.
	 */
	private int						pendingRingtoneType	= -1;
	private int						pendingTrackIndex	= -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private boolean playlistExpandable;
	private String statusText;
	private Playlist playlist;
	private boolean autoPlayOnStart;
	/**
	 * Restored from the bundle or set in onCreate; onCreateOptionsMenu keeps the refresh item only
	 * while this is true.
	 */
	private boolean needRefresh;
	/**
	 * True when the refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is available.
	 */
	private boolean progressActive;
	private PlayerType streamingMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * serviceBound is set in onServiceConnected, and bindingInProgress keeps onStart and playTrack
	 * from issuing a second bind while one is already under way.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState so the text reopens at
	 * the same place after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The info fields hold the text shown by the track info dialog; showTrackInfo fills them and
	 * onPrepareDialog reads them, and all of them survive recreation through the bundle.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched; set before the progress dialog is shown and cleared
	 * when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Compared against live stream URIs by isNewHtml, so a URI equal to it is not fetched again;
	 * restored from the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the
	 * activity's main looper.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private MenuItem refreshItem;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
	 * by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader playlistLoader;

	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Builds the share text for one item. With a title, present album, artist and year are
	 * appended in parentheses in that order: title "Song", album "A", year "1999" gives "Song (A,
	 * 1999)". A shareable URI is then appended after a space. Without a title the URI alone is
	 * used, and a null item leaves the text empty. The result is always wrapped in the
	 * listening_to string resource.
	 */
	private String buildListeningText(AudioItem item)
	{
		String trackStr = "";
		
		if (item != null)
		{
			String titleStr = item.title;
			if (titleStr != null && titleStr.length() > 0)
			{
				String albumStr = item.album;
				String artistStr = item.artist;
				String yearStr = item.year;
				boolean haveAlbum = albumStr != null && albumStr.length() > 0;
				boolean haveArtist = artistStr != null && artistStr.length() > 0;
				boolean haveYear = yearStr != null && yearStr.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear)
				{
					titleStr += " (";
					
					if (haveAlbum)
					{
						titleStr += albumStr;

						if (haveArtist)
							titleStr += ", " + artistStr;
						if (haveYear)
							titleStr += ", " + yearStr;
					}
					else if (haveArtist)
					{
						titleStr += artistStr;
						if (haveYear)
							titleStr += ", " + yearStr;
					}
					else if (haveYear)
						titleStr += yearStr;
					
					titleStr += ")";
				}
				// Runs after the parentheses are closed, so the link comes last, e.g. "Song (A,
				// 1999) <uri>".
				if (item.hasShareableUri())
				{
					if (titleStr.length() > 0)
						titleStr += " ";
					titleStr += item.uri;
				}
				trackStr = titleStr;
			}
			else
			{
				String pathStr = item.uri;
				if (pathStr != null && pathStr.length() > 0)
					trackStr = item.uri;
			}
		}
		
		return getString(R.string.listening_to, trackStr);
	}

	/**
	 * Ringtone, notification and alarm requests all pass through here. The type and index are
	 * stored first so the permission callbacks can finish the job. Without external storage write
	 * permission, either a rationale dialog is shown or the permission is requested directly. Once
	 * it is granted, the type is mapped to a RingtoneManager constant and the pending state is
	 * cleared.
	 */
	private void setTrackSound(int type, int positionToSet)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = positionToSet;

		// Both permission requests use the ringtone type as the request code, so
		// onRequestPermissionsResult can tell which sound to set from the code alone.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The type is read from the field when the button is pressed, and
								// it still holds the value stored at the start of setTrackSound.
								ActivityCompat.requestPermissions(Radio195537.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Any button other than OK drops the pending request, the same as
							// cancelling the dialog.
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
			// nothing but still clears the pending state below.
			switch (type)
			{
				case 1:
					setRingtone(positionToSet, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setRingtone(positionToSet, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setRingtone(positionToSet, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Starts the playlist manager's LOAD action on the JSON file. The max age lets the manager
	 * decide if the saved file is recent enough; onCreate passes one day, or 0 when a track info
	 * dialog is being restored.
	 */
	private void loadPlaylist(long intervalMillisecs)
	{
		Intent service = new Intent("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.LOAD", null, this, Radio195537_PlaylistManager.class);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195537_playlist.json");
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", intervalMillisecs);
		startService(service);
	}

	/**
	 * Called from the info task listeners and from the asset failure path. The task and pending
	 * item are dropped at once so a state save does not restore a finished request. The dialog
	 * work is posted to the handler so it runs on the main looper, which removeDialog and
	 * showDialog need.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastInfo = "";
					
					// StreamInfo.empty() is compared by reference. Only a real result adds the
					// stream title and the listener statistics.
					if (trackInfo != null && trackInfo != StreamInfo.empty())
					{
						// With a song title the dialog title becomes two paragraphs: item "Radio
						// X" and song "Artist - Song" give "Radio X", a blank line, then "Artist -
						// Song".
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							infoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						else
							infoTitle = item.title;
						// A non-zero status is shown as online. Each statistic goes on its own
						// line, in this order: listeners, peak, maximum, bitrate.
						shoutcastInfo =	getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +	newLine +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +	newLine +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
						infoTitle = item.title;
					infoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// only title, stream details and description can appear.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// A fresh result opens at the top, unlike a restored dialog, which keeps its
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}

			});
		}
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value it
	 * receives; dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.ok, onClickListener)
				.setNegativeButton(R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * Shows the pause button and hides play only when showPlayer is true and the service holds
	 * this playlist; in every other case play is shown. Button views are looked up lazily because
	 * the control layout is inflated from a stub.
	 */
	private void updatePlayPauseButtons(boolean showPlayer)
	{
		boolean isPlaying = showPlayer && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used on API levels where changing system sounds needs the WRITE_SETTINGS grant. OK opens the
	 * system screen for this package, and the answer comes back in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which retries the stored request.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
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
	 * The time view is looked up on first use and cached until the activity is recreated.
	 */
	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	
	
	/**
	 * A color of -1 means take the text color of the toolbar theme; when that theme attribute is
	 * missing, toolbarColor keeps its previous value. The accent color is derived into
	 * toolbarTextColor, and toolbarColor tints the play, pause and stop buttons, the title and the
	 * time text.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
			toolbarColor = color;
		toolbarTextColor = toolbarColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
		}

		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null)
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null)
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		imageButton = (ImageView) findViewById(R.id.stop);
		if (imageButton != null)
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Checks, in order: mounted external storage, a loaded playlist, a valid index, a track that
	 * is not a live stream, and telephony for ringtones. Each failed check shows its own toast. On
	 * success, SetRingtoneService receives the item, the playlist folder and the type; its outcome
	 * arrives in SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getRingtoneTypeName throws for unknown types, so callers pass only the
						// three RingtoneManager constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * statusText is kept separately from the view so it survives recreation and can be compared
	 * with the no_track string in AudioServiceReceiver.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Moves the playlist cursor, takes the item from the adapter, hands the playlist to the
	 * service and starts its play action with the index. The track title view is dropped so
	 * refreshPlaybackUi looks it up again and reloads the now-playing text, since that method sets
	 * the title only when the view is null. Without a bound service it binds now, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Localized name of a RingtoneManager type for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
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

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty expansion playlist with the saved shuffle mode and repeat off, publishes it
	 * through the manager's static setter, and starts EXPAND with the ids of the four resource
	 * arrays. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent service = new Intent("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195537_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195537/radio_playlist_586937_236164_195537";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist expansionPlaylist = expander.build();
		Radio195537_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195537_track_files);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195537_track_titles);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195537_track_descriptions);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195537_track_types);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195537_playlist.json");
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		updateRefreshItem();
	}
	
	/**
	 * The adapter is created on the first call and later only given the new playlist, which keeps
	 * row views and scroll state. The first visible row saved by savePlaybackState is scrolled
	 * back into view. Then any pending autoplay runs.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195537));
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
	
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisiblePosition);
		}
		if (playlist != null && audioService != null)
		{
			// An explicit autoplay track starts only if the service is stopped, or paused on a
			// different playlist; a service paused on this playlist is left alone. The request is
			// cleared either way, so it runs at most once.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (!autoPlayOnStart)
				return;
			else
			{
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Shuffle and repeat modes are stored in this named preference file, while scroll position and
	 * playback state go to this activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}
	
	// The saved mode comes first; the fallbacks below apply when none is stored
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		// The empty statement keeps the saved mode; only without one does the lookup fall back to
		// the playlist, then the service, then SEQUENTIAL.
		if (mode != null)
			;
		else if (playlist != null)
			mode = playlist.shuffleMode;
		else if (audioService != null)
			mode = audioService.getShuffleMode();
		else
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		return mode;
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and its current index. commit writes synchronously before onPause or a refresh
	 * continues. Nothing is written until the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEdit = prefs.edit();
				
				if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}
	
	/**
	 * True only when both the service and the playlist exist and isSamePlaylist matches them. Most
	 * UI updates and the receivers check this first, so a service playing another playlist does
	 * not change this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		
		return isPlayingCurrentPlaylist;
	}

	/**
	 * Below Android M there is no runtime grant for system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; a phone type of NONE counts as
		// having none and blocks the ringtone option.
		boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return hasTelephony;
	}

	/**
	 * Without a menu item yet, progressActive is set true so onCreateOptionsMenu starts the
	 * animation later. For example, onCreate runs before the menu exists, finds refreshItem null
	 * and leaves progressActive true; once the menu is built the action view is expanded and
	 * progressActive becomes false.
	 */
	private void updateRefreshItem()
	{
		if (refreshItem != null)
			 android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		progressActive = refreshItem == null;
	}

	/**
	 * Collapses the refresh action view and clears the deferred flag so a later menu build does
	 * not start it again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			 android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);	
		progressActive = false;
	}
	
	/**
	 * Does nothing unless the service holds this playlist. The title is reloaded only when
	 * trackTitleView is null, which playTrack and onStop arrange. A position of -1 shows "0:00".
	 * While playing, progressUpdater is removed and reposted one second out, so only one update
	 * loop runs however often this is called.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				String trackTitle;
				
				if (trackTitleView == null)
				{
					trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int timePos = audioService.getPosition();
				
				if (timePos != -1)
					trackTitle = TimeFormatter.format(timePos);
				else
					trackTitle = "0:00";
				setTimeText(trackTitle);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The intent carries only the file name, so the playlist to save is handed over through the
	 * manager's static setter before the service starts.
	 */
	private void savePlaylist()
	{
		Intent service = new Intent("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.SAVE", null, this, Radio195537_PlaylistManager.class);
		service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195537_playlist.json");
		Radio195537_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * The mode is set on the activity's playlist and on the service's playlist, which can be
	 * different objects, then stored under "PLAYLIST_MODE" for getShuffleMode. A null or empty
	 * message skips the toast, as the options menu uses.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist sPlaylist = playlist;

		if (sPlaylist != null)
			sPlaylist.shuffleMode = mode;
		sPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (sPlaylist != null)
			sPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * The service applies the mode through its own setter. The name stored under "REPEAT_MODE" is
	 * what PLAYLIST_LOADED reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service has a playlist, the index and playback state are carried over before
		// the service gets the new playlist. With no service playlist, the new one is handed over
		// as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The index transfer is skipped when the service already holds the activity's
				// current playlist. A service playing an unrelated playlist is left untouched by
				// the return below.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					
					// The service's own index is trusted only if it still points at the item being
					// played. Otherwise the item is searched in the new list, first as an item and
					// then by URI; if the service's index was 4 and the reloaded list holds that
					// item at 7, the new cursor becomes 7.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's playback state so the list shows the right
				// status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * On connect the service is read from the binder and the UI refreshed, with the time blinking
	 * if this playlist is paused. An empty service is given the activity's playlist. A service
	 * holding the same playlist has its instance adopted, so activity, adapter and service share
	 * one object; a different non-empty playlist is left alone. Then a pending autoplay runs: the
	 * explicit track, or else track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
					blinkTask.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Unlike refreshList, this plays without checking whether the service is stopped
				// or paused.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference is kept until onDestroy.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the cache service is pointed at the common cache file, and this activity's
	 * separate cache file is merged into it and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195537_cache.dat");
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Each tick sets the time text to the last visibility and then flips it, so the text flashes.
	 * Every place that stops the timer sets the view visible again so it is not left hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself when playback stops or pauses. It posts to the seek bar when one was found and to the
	 * time view otherwise; position -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int timePos = audioService.getPosition();
				String timeStr;
				
				if (timePos != -1)
				{
					seekBar.setProgress(timePos);
					timeStr = TimeFormatter.format(timePos);
				}
				else
				{
					seekBar.setProgress(timePos);
					timeStr = "0:00";
				}
				setTimeText(timeStr);
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
			else
			{
				int timePos = audioService.getPosition();
				String timeStr;
				
				if (timePos != -1)
					timeStr = TimeFormatter.format(timePos);
				else
					timeStr = "0:00";
				setTimeText(timeStr);
				if (audioService.isPlaying())
					currentTimeView.postDelayed(this, 1000);
			}
		}
	};
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0)
			return;
		playTrack(position);
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is
	 * separate from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each action's group id selects the action and its item id carries the row position, so
	 * onContextItemSelected needs no other state. Nothing is added for an invalid index. The
	 * ringtone entry also requires telephony, and the info entry requires a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		String title;
		
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null)
			{
				title = audioItem.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195537_activity_title);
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
		String parentClassNames[] = getResources().getStringArray(R.array.activity_000_classes);

		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent check uses the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen retries the stored request if the grant was given;
	 * setTrackSound may still ask for the storage permission. A refusal clears the pending
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						setTrackSound(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or 0
	 * without a playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			startService(playIntent);
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
				return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
				return;
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if (id == R.id.prev)
		{
			// When the service is not on this playlist, previous and next only move the local
			// cursor and redraw the list without starting playback. Past this check audioService
			// is known to be non-null.
			if (!isPlayingCurrentPlaylist())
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
				return;
			}
			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(prevIntent);
		}
		else if (id == R.id.next)
		{
			if (!isPlayingCurrentPlaylist())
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
				return;
			}
			Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(nextIntent);
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
			// mode counts as OFF, so a tap stores ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position set in
	 * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19
	 * manage cached copies, and 14 to 18 control playback. Unrecognised groups and item id -1 go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		
		// Items without a row position are not ours and go to the default handling.
		if (position == -1)
			return super.onContextItemSelected(item);
		
		AudioItem audioItem;
		Intent shareIntent;
		
		switch (item.getGroupId())
		{
		case 1:
			// Each sound action is rechecked against its flag, and needs the system write-settings
			// grant before setTrackSound runs.
			if (!ringtoneAllowed)
				return true;
			if (canWriteSettings())
				setTrackSound(1, position);
			else
				requestWriteSettings(1, position);
			return true;
		case 2:
			if (!notificationAllowed)
				return true;
			if (canWriteSettings())
				setTrackSound(2, position);
			else
				requestWriteSettings(2, position);
			return true;
		case 3:
			if (!alarmAllowed)
				return true;
			if (canWriteSettings())
				setTrackSound(3, position);
			else
				requestWriteSettings(3, position);
			return true;
		case 4:
			if (!shareAllowed)
				return true;
			shareIntent = null;
	
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					String trackStr;
	
					trackStr = buildListeningText(audioItem);
					// An empty text falls back to "listening to" with the current station's name.
					if (trackStr.length() == 0)
						trackStr = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			if (shareIntent != null)
				startActivity(shareIntent);
			return true;
		case 6:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// pendingTrack must be set before showDialog, because onPrepareDialog reads it
					// to choose and start the info task.
					pendingTrack = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		case 11:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				// Live streams and items that cannot be downloaded are not cached.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from IdGenerator, so the play
					// intent and the playlist load intent do not replace each other or earlier
					// ones.
					int requestId = IdGenerator.next();
					Playlist sPlaylist = playlist;
					String title = audioItem.title;
					Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
			
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (sPlaylist != null)
					{
						String id = sPlaylist.id;
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", id);
					}
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195537_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					// The play intent carries the playlist id, manager prefix, title and a
					// PendingIntent that starts a load of this playlist's file.
					Intent playlistIntent = Radio195537_PlaylistManager.createLoadIntent(this, "Radio195537_playlist.json");
					PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
					PendingIntent intentToResume = PendingIntent.getService(this, requestId, intent, 0);
					if (intentToResume != null)
					{
						// A bound cache service is called directly; otherwise the same download is
						// requested by a DOWNLOAD intent carrying the play PendingIntent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, intentToResume);
						else
						{
							intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", intentToResume);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					break;
				}
			}
			return true;
		case 12:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Queues the download without autoplay, directly or by intent as in group 11.
					if (audioCacheService != null)
						audioCacheService.enqueueDownload(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			break;
		case 16:
		case 17:
		case 18:
			// Pause, stop and reset apply through the service only when the row is the current
			// track of the playlist the service is playing.
			if (audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent;
				switch (item.getGroupId())
				{
				case 16:
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					break;
				case 17:
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					break;
				case 18:
					// Reset stops playback directly, then clears the stored progress for the track
					// and redraws the rows.
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(position), 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
					break;
				}
			}
			else if (item.getGroupId() == 18 && audioService != null && playlist != null && audioCacheService != null)
			{
				audioCacheService.setProgress(playlist.getUri(position), 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			return true;
		case 19:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// Deletes the cached file, directly or through a DELETE intent when the cache
					// service is not bound.
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Inflates the control stub, wires the buttons and list, and restores dialog and title state
	 * from the bundle. A fresh launch reads the autoplay track from the intent. If the playlist
	 * manager is idle, an expandable playlist is loaded through the manager and a plain one is
	 * built from the resource arrays and shown at once. If the manager is busy, its result arrives
	 * later through PlaylistManagerReceiver, which onStart registers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean playerMode = false;

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195537_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			View inflated = null;
			
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			inflated = stub.inflate();
			if (inflated == null)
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);
		if (savedInstanceState != null)
		{
			// playerMode becomes true when the info dialog was open or its data was still being
			// fetched; the playlist is then loaded with no age limit.
			playerMode = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = playerMode;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				playerMode = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		// Autoplay is read only on a fresh start, so a recreation does not restart a track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayOnStart = false;
	
		if (!Radio195537_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195537_track_types, R.array.Radio195537_track_files);
			if (playlistExpandable)
			{
				long intervalMillisecs;
				
				needRefresh = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in an int before
				// it is widened to long.
				if (!showingTrackInfo && !playerMode)
					intervalMillisecs = 1000 * 60 * 60 * 24;
				else
					intervalMillisecs = 0;
				loadPlaylist(intervalMillisecs);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195537/radio_playlist_586937_236164_195537";
				expander = expander.withResources(this, R.array.Radio195537_track_files, R.array.Radio195537_track_titles, R.array.Radio195537_track_descriptions, R.array.Radio195537_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, a recreated activity keeps the flags it saved and a fresh
			// one recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195537_track_types, R.array.Radio195537_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio195537_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyThemeColor take its color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and closing it clears showingTrackInfo. The progress dialog's cancel
	 * stops a running info task and drops the pending item. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final LayoutInflater factory = LayoutInflater.from(this);
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
			trackInfoView = textEntryView;
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(textEntryView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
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
				})
				.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Share is forced into the action bar when visible. Refresh is kept only while needRefresh is
	 * set, and a refresh animation asked for earlier starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;

		if (shareVisible)
		{
			item = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		if (needRefresh)
			refreshItem = menu.findItem(R.id.refresh);
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		if (refreshItem != null && progressActive)
			updateRefreshItem();
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running info task is cancelled so its result cannot reach a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text comes from the service's now-playing text plus a shareable URI when it has a
	 * track, else from the playlist's current item, else from the station name. Refresh saves the
	 * list position and expands the playlist again. Shuffle items leave handled false so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent shareIntent;
		
		switch (item.getItemId())
		{
		case R.id.share:
			String trackStr = "";
			
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					trackStr = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri())
				{
					if (trackStr.length() > 0)
						trackStr += " ";
					trackStr += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				trackStr = buildListeningText(playlist.getCurrentItem());
			}
			
			if (trackStr.length() == 0)
				trackStr = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
			startActivity(shareIntent);
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
					handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
				handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		if (handled == false)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * The list position and playback state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}


	/**
	 * For the info dialog, each section shows its heading, divider and text only when the matching
	 * field is non-empty, and the title falls back to track_has_no_title. For the progress dialog,
	 * the item type picks the fetch: asset files, other files, or live streams. A missing pending
	 * item shows a toast instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
					textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog layout, when the saved
							// offset can be reached.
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
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			final AudioItem item = pendingTrack;
			
			if (item != null)
			{
				if (!item.type.isLiveStream())
				{
					if (item.isAsset())
					{
						// Asset tracks read their info from the asset file descriptor; success and
						// failure both end in showTrackInfo, with empty info on failure.
						final AssetInfoTask task = new AssetInfoTask(new TrackInfoTask.Listener()
						{
							public void onTrackInfoFailed()
							{
								showTrackInfo(item, StreamInfo.empty());
							}

							@Override
							public void onTrackInfo(StreamInfo trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						});

						trackInfoTask = task;
						try
						{
							String uri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;

							// Asset paths are relative to the playlist folder: folder "music" and
							// uri "a.mp3" open "music/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								uri = audioFolder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Tracks that are neither live nor assets are inspected by URI with
						// RemoteInfoTask.
						final RemoteInfoTask task = new RemoteInfoTask(new TrackInfoTask.Listener()
						{
							public void onTrackInfoFailed()
							{
								showTrackInfo(item, StreamInfo.empty());
							}

							@Override
							public void onTrackInfo(StreamInfo trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						});

						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
				else
				{
					// A live stream whose URI equals lastBadHtml is not fetched again and shows
					// the empty result at once.
					if (isNewHtml(item.uri))
					{
						final StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							public void onTrackInfoFailed()
							{
								showTrackInfo(item, StreamInfo.empty());
							}

							@Override
							public void onTrackInfo(StreamInfo trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						});

						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showToast(getString(R.string.could_not_get_track_info));
						}
					});
					
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean visible = super.onPrepareOptionsMenu(menu);

		return visible;
	}

	/**
	 * The request code is the ringtone type stored by setTrackSound. A grant sets the sound for
	 * the pending index; a refusal does nothing. The pending request is cleared in every case,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
	
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, SAVED
	 * reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
	
			PlaylistStatus status = Radio195537_PlaylistManager.readStatus(this);
	
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long intervalMillisecs = 1000 * 60 * 60 * 24;
				
				loadPlaylist(intervalMillisecs);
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
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. The scroll offset is taken from the live
	 * dialog view only while the dialog is showing; otherwise the last stored value is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless a bind is done or under way, binds the cache
	 * service, and registers the three local receivers. Each receiver is registered only while its
	 * field is null, and onStop clears the fields, so no receiver is registered twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamingMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			
			startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_LOADED");
	
			filter.addAction("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		refreshPlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. Both
	 * services are unbound and all receivers unregistered. The progress loop and blinking stop
	 * with the time text left visible. Cached title and seek bar views are dropped so they are
	 * looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio195537_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		if (blinkTask != null)
		{
			blinkTask.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}
	
	/**
	 * A theme value other than -1 is stored as the swatch color and painted behind the music
	 * controls. The color is passed on, where -1 again means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarTheme, int color)
	{
		LinearLayout ll;
		
		if (toolbarTheme != -1)
		{
			toolbarSwatchColor = toolbarTheme;
			ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColor(color);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		// audio_main must contain the music_controls stub and the recycler that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes set the
	 * buttons, the blinking and the time text, then redraw the list for any state. Position
	 * updates move the seek bar and time text, now-playing changes set the title, and errors
	 * replace the title with the error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no PlaybackState.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateExtra);

				switch (playbackState)
				{
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
						blinkTask.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped player blanks the title, unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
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
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int timePos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					String timeStr = TimeFormatter.format(timePos);
					
					setTimeText(timeStr);
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				
				// An empty now-playing text shows no_track. While the player is stopped, any other
				// text is blanked unless the title already shows no_track.
				if (trackStr == null || trackStr.length() == 0)
					trackStr = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackStr = "";
					}
				}
				
				setTrackTitle(trackStr);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to playlist manager results. Loaded and expanded playlists replace the local one,
	 * with the saved repeat mode (loaded) or repeat OFF (expanded) and the current shuffle mode. A
	 * failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isPlayingCurrentPlaylist = false;

			if ("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before the field is replaced; a service with
				// no playlist also counts.
				isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// The saved repeat mode is used, or OFF when none is stored.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio195537_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list redraws, so the rows can show the
					// carried-over index and state.
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back with these modes.
					savePlaylist();
					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from the resources.
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio195537_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops even when no expanded playlist was returned.
				stopRefreshAnimation();
			}
			else if ("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				
				if (status != null)
				{
					// PlaylistStatus.valueOf throws if the status names no constant. Loading and
					// saving errors are ignored; only expansion errors stop the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, off the main thread. Everything is read through activity, which must be assigned
	 * before execute. The returned Boolean tells onPostExecute whether any entry changed and the
	 * rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195537	activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			Playlist sPlaylist = activity.playlist;
			boolean reload = false;

			if (sPlaylist != null && activity.audioCacheService != null)
			{
				boolean autoDownload = NetworkState.isDownloadAllowed();
				AudioItem neededItem;
	
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					int trackCount = activity.playlist.size();

					// The service's current item counts as needing playback only when it plays
					// this playlist; otherwise a placeholder item is compared.
					neededItem = samePlaylist == true ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0; i < trackCount; ++i)
					{
						// Cancellation is checked once per item, so the loop stops between items.
						if (isCancelled())
						{
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
	
						if (playlistItem == null)
							continue;
						String uri = playlistItem.uri;
						boolean needingPlayback = playlistItem.isSameAs(neededItem);

						// A downloaded flag whose file is missing is cleared. A DOWNLOADED state
						// is turned into the flag when the file exists, or reset to NONE when it
						// does not; either way the list is marked for redraw.
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		
							// An item flagged downloaded loses the flag when its file is missing.
							if (cacheItem.downloaded)
							{
								boolean available = false;
	
								if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File cacheFile = new File(fileName);

									available = cacheFile.exists();
								}
								if (available == false)
								{
									reload = true;
									activity.audioCacheService.setDownloaded(uri, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean available = false;
	
								if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File cacheFile = new File(fileName);

									available = cacheFile.exists();
								}
								if (available)
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								reload = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;

							// With automatic downloads allowed, queued items that can be
							// downloaded and are not live are enqueued. Items marked playing or
							// streaming that the service is not playing from this playlist become
							// STOPPED.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									activity.audioCacheService.enqueueDownload(playlistItem.uri);
							}
							else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (samePlaylist == false || needingPlayback == false))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								reload = true;
							}
						}
						// The service's current item is marked STREAMING or PLAYING while playing,
						// or PAUSED when paused.
						if (samePlaylist == true && needingPlayback == true)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								reload = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								reload = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback states are left as they
					// are.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
	
						if (playlistItem == null)
							continue;
						String uri = playlistItem.uri;

						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		
							if (cacheItem.downloaded)
							{
								boolean available = false;
	
								if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File cacheFile = new File(fileName);

									available = cacheFile.exists();
								}
								// An entry whose file still exists needs no change and is skipped.
								if (available == true)
									continue;
								reload = true;
								activity.audioCacheService.setDownloaded(uri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								reload = true;

								boolean available = false;
	
								if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File cacheFile = new File(fileName);

									available = cacheFile.exists();
								}
								if (available)
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
					}
				}
			}
			else if (activity.playlist != null&& activity.audioCacheService == null)
			{
			}
			// A Boolean object is returned because the task's result type is Object.
			return new Boolean(reload);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean reload = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (isCancelled() == false && reload && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}
}
