/*
 * Shows a list of radio stations in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending action intents to a bound AudioService while mirroring its state from local
 * broadcasts. The playlist is either built directly from resource arrays or, when expandable,
 * loaded, expanded and saved by a separate playlist manager service; that service's broadcasts
 * replace the local playlist and hand it on to the audio service. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes all of it, so the service fields
 * can be null and most handlers check them. Per-track context menu choices cover track info
 * dialogs, cache downloads, sharing, and setting a track as a ringtone, notification sound or
 * alarm sound after the write-settings and storage permission steps.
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
 * Acts as the item click and context menu listener for its own PlaylistAdapter, so a row tap or
 * long press comes back here with the row position. That position doubles as the track index in
 * the playlist.
 */
public class Radio194847 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with StationNames' default
	 * index, and the share code uses it for the station name when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * The pending fields carry a sound request across the write-settings screen, the permission
	 * dialog and their callbacks. The code is 1 for ringtone, 2 for notification sound or 3 for
	 * alarm sound, the index is the playlist position, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Dialog id for the indeterminate progress dialog shown while track details are fetched. It
	 * must differ from DIALOG_AUDIO_TRACK_INFO (2), the dialog that shows the result.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * One Toast reused by showToast, so quick repeated mode changes replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting colors only; applyThemeColor overwrites textColor from the swatch or the toolbar
	 * theme, and tintColor starts from textColor and may take the theme's accent color.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * serviceBound becomes true only when the connection callback arrives, while bindRequested is
	 * set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide which context menu entries appear and whether the matching selections
	 * run.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * Decides whether the share item is forced into the toolbar or removed from the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Created with the activity, so posted runnables run on the UI thread; background fetch
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set in onCreate. Receivers registered on it in onStart must be unregistered on the same
	 * instance in onStop.
	 */
	private LocalBroadcastManager broadcastSender;

	/**
	 * The last text given to setTrackTitle. It is saved with the instance state and compared with
	 * the no_track string to decide whether to blank the title after a stop.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A negative position means no real row was hit. Other positions start playback through
	 * playTrack.
	 */
	@Override
	public final void onItemClick(final int i)
	{
		// Return immediately unless a valid item was clicked
		if (i < 0) return;

		// Start playing the selected item
		playTrack(i);

		final String EVENT = getEventName();
		final String STATE = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text for one item. Example: title "Song", empty album, artist "A", year
	 * "1990" gives "Song (A, 1990)", followed by a space and the URI when the item has a shareable
	 * URI.
	 */
	private String buildListeningText(final AudioItem i)
	{
		String listeningText = "";

		// The else further down pairs with the inner title test, so the bare URI is used only when
		// the title is missing or empty.
		if (i != null)
			if (i.title != null && i.title.length() > 0) {
				final String album = i.album;
				final String artist = i.artist;
				final String year = i.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				listeningText = i.title;
				// Parentheses are added only if at least one of album, artist or year is present.
				// The fields are joined in that order with ", ".
				if (hasAlbum || hasArtist || hasYear) {
					listeningText += " (";

					if (hasAlbum) {
						listeningText += album;
						if (hasArtist)
							listeningText += ", " + artist;
						if (hasYear)
							listeningText += ", " + year;
					}
					else if (hasArtist) {
						listeningText += artist;
						if (hasYear)
							listeningText += ", " + year;
					}
					else if (hasYear)
						listeningText += year;

					listeningText += ")";
				}
				// The URI is appended only in the branch that has a title.
				if (i.hasShareableUri()) {
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += i.uri;
				}
			}
			else if (i.uri != null && i.uri.length() > 0)
				listeningText = i.uri;

		// A null item still produces the listening_to format string, with an empty argument.
		return getString(R.string.listening_to, listeningText);
	}

	// Set ringtone, notification sound, or alarm sound once storage permission is available.
	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
	private void applySoundWithPermission(final int requestCode, final int itemIndex)
	{
		// The pending fields are stored before the permission check because, when permission is
		// missing, onRequestPermissionsResult later reads pendingItemIndex to finish the job.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Check for permission to write sound files
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user first confirms. The positive button requests
			// permission under pendingRequestCode so the result maps back to the same sound type.
			// Any other button, or a cancel, clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio194847.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}
			// The request code is the sound code 1 to 3, so the switch in
			// onRequestPermissionsResult can pick the sound type from it.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Set the sound
		switch (requestCode) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared afterwards so a later activity result cannot apply the same request again.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// Ask the user to allow writing system settings; the answer comes back in onActivityResult.
	private void requestWriteSettings(final int requestCode, final int itemIndex)
	{
		// The pending fields let onActivityResult continue the same request once the settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Opens the system screen that controls write-settings access for this
							// app. Request code 50 is the value onActivityResult checks for.
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;
						}

						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, giving it a maximum age
	 * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void requestLoadPlaylist(final long maxAgeMillis)
	{
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.action.LOAD", null, this, Radio194847_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194847_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Compared by isNewHtml: a live stream whose URI equals this value gets title-only info
	 * instead of a network fetch. Saved and restored with the instance state.
	 */
	private volatile String lastBadHtml;
	/**
	 * The running background fetch. The progress dialog's cancel and onDestroy both cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose details are being fetched; non-null means a fetch is under way. It is saved
	 * in the instance state so a re-created activity can restart the fetch.
	 */
	AudioItem trackInfoItem;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * The track info dialog's contents live in these fields so onPrepareDialog can fill the view
	 * and onSaveInstanceState can keep them across re-creation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;

	/**
	 * Called from the stream info listener, possibly off the UI thread. It clears the fetch state
	 * at once, then posts the field updates and dialog changes to the handler.
	 */
	private void showTrackInfo(final AudioItem i, final StreamInfo info)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// removeDialog discards the managed progress dialog, so the next request
					// builds a new one and runs onPrepareDialog again.
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcastInfo;

					// Compared by reference with StreamInfo.empty(). Otherwise the title is the
					// item title plus the song title after a blank line, for example
					// "Station\n\nSong", and the stats block lists status, current and unique
					// listeners, peak, maximum and bitrate on separate lines.
					if (info != null && info != StreamInfo.empty()) {
						final String EOL = System.getProperty("line.separator");

						String description = "";
						String currentSongDescription = info.getSongTitle();

						description = i.title;
						if (currentSongDescription.length() > 0)
							description += EOL + EOL + info.getSongTitle();
						trackInfoTitle = description;

						shoutcastInfo = "";
						shoutcastInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL;

						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + EOL;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						// Shoutcast info not available.  Show title only.
						trackInfoTitle = i.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked for streams so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = i.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);

					isNewHtml(i.uri);
				}
			});
	}

	/**
	 * Dispatches on the view id. Play hands the local playlist to the service and starts it at the
	 * current index, or at 0 with no playlist. Prev and next go to the service when it plays this
	 * list, and otherwise move the local index. Shuffle toggles, and repeat cycles through its
	 * modes.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null)
			return;

		// Get the button that was clicked
		final int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Start the audio service
				audioService.setPlaylist(playlist);
				// Type 3 is set on the service field and repeated in the intent extra.
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, Radio194847.this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);

				final String EVENT = getEventName();
				final String STATE = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause audio
				final Intent intent = new Intent(audioService.getPauseAction(), null, Radio194847.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, Radio194847.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
			if (isCurrentPlaylistPlaying()) {
				// The service already plays this list, so it moves the track itself. The inner
				// chain ends in its own else, so the following else-if pairs with the id test.
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Nothing is playing from this list, so only the highlighted index moves and the
				// rows are redrawn.
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else if (id == R.id.next)
			if (isCurrentPlaylistPlaying()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else if (id == R.id.indicator_shuffle) {
			// Reads the saved preference first through currentShuffleMode, so the toggle follows
			// what the user last picked.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// A missing playlist or a null mode counts as OFF, so the first tap selects ONE_TRACK.
			// The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF.
			final Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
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
		}
	}

	// Show a message that either accepts the default button or rejects it.
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener buttonListener,
								   final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener and are told apart by the which argument. Back or an
		// outside touch goes to the cancel listener, so callers clear pending state in both
		// listeners.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, buttonListener)
				.setNegativeButton(R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem m)
	{
		// The item id is the row position and the group id picks the action;
		// onCreateItemContextMenu uses group 6 for info, 1 to 3 for sounds and 4 for share.
		final int id = m.getItemId();

		// Items without a position id are left to the base class.
		if (id == -1)
			return super.onContextItemSelected(m);

		switch (m.getGroupId()) {
			case 14:
			case 15: {
				playTrack(id);

				final String EVENT = getEventName();
				final String STATE = getActivityTitleForAnalytics();

				break;
			}

			// Storing the item and calling showDialog leads to onPrepareDialog, which starts the
			// actual fetch.
			case 6:
				// Track info
				if (playlist != null) {
					final AudioItem i = playlist.getItem(id);

					if (i != null) {
						final boolean isStream = i.type.isLiveStream();
						trackInfoItem = i;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Cancels an in-progress download for the item, keyed by its URI.
			case 13:
				if (playlist != null && cacheService != null) {
					final AudioItem i = playlist.getItem(id);

					if (i != null)
						cacheService.cancelDownload(i.uri);
				}
				break;

			// Builds a PendingIntent that will start AudioService playing this index, with the
			// playlist id, the manager prefix, optional title and a nested PendingIntent that
			// reloads the playlist file. The cache service receives it as its autoplay intent.
			case 11:
				// Play the cached file, downloading it first if needed
				if (playlist != null) {
					final AudioItem i = playlist.getItem(id);

					if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
						// Each PendingIntent gets its own IdGenerator request code, so the two
						// PendingIntents are not matched with each other or with earlier ones
						// built from similar intents.
						final int requestId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String startPlaybackTitle = i.title;
						final Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194847_PlaylistManager.getPrefix());
						if (startPlaybackTitle != null && !startPlaybackTitle.isEmpty())
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", startPlaybackTitle);
						final Intent loadIntent = Radio194847_PlaylistManager.createLoadIntent(this, "Radio194847_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent startPlaybackIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						// Without a PendingIntent nothing could start playback later, so the
						// download is not started.
						if (startPlaybackIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the cache service is
						// started with a DOWNLOAD intent carrying the same autoplay intent.
						if (cacheService != null)
							cacheService.download(i.uri, false, true, startPlaybackIntent);
						else {
							// Start the cache service with a download request
							final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", i.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", startPlaybackIntent);
							startService(intent);
						}

						final String EVENT = getEventName();
						final String STATE = getActivityTitleForAnalytics();
					}
				}
				break;

			// Same download path without autoplay: the bound service enqueues it, or the started
			// service gets AUTOPLAY false.
			case 12:
				// Queue the file for download
				if (playlist != null) {
					final AudioItem i = playlist.getItem(id);

					if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.enqueueDownload(i.uri);
						else {
							// Start the cache service with a download request
							final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", i.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Deletes the cached copy through the bound service, or starts the service with a
			// DELETE request when it is not bound.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					final AudioItem i = playlist.getItem(id);

					if (i != null)
						if (cacheService != null)
							cacheService.deleteCachedFile(i.uri);
						else {
							// Start the cache service with a delete request
							final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", i.uri);
							startService(intent);
						}
				}
				break;

			// If this row is the service's current track in this playlist, playback is stopped
			// first and then its cache progress is reset to 0; for any other row only the progress
			// is reset. The list is redrawn when either path ran.
			case 18:
				// Mark as not downloaded
				if (audioService != null && playlist != null) {
					boolean updatePlayer = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(id), 0);
						updatePlayer = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						updatePlayer = true;
					}
					if (updatePlayer) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Pause (16) and stop (17) act only when the row is the current track of the list the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null)
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, Radio194847.this, audioService.getClass());
						startService(intent);
					}
				break;

			case 17:
				if (audioService != null && playlist != null)
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, Radio194847.this, audioService.getClass());
						startService(intent);
					}
				break;

			// Sound requests check write-settings access first. With access they move on to the
			// storage permission step; without it the user is sent to the settings screen, and
			// onActivityResult resumes the request.
			case 1:
				if (canSetRingtone)
					if (canWriteSettings())
						applySoundWithPermission(1, id);
					else
						requestWriteSettings(1, id);
				break;

			case 2:
				if (canSetNotificationSound)
					if (canWriteSettings())
						applySoundWithPermission(2, id);
					else
						requestWriteSettings(2, id);
				break;

			case 3:
				if (canSetAlarmSound)
					if (canWriteSettings())
						applySoundWithPermission(3, id);
					else
						requestWriteSettings(3, id);
				break;

			// Share text comes from buildListeningText, with the station name as the fallback, and
			// is sent as a plain-text ACTION_SEND.
			case 4:
				Intent shareIntent = null;

				if (canShare) {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(id);
						if (item != null) {
							String listeningText = buildListeningText(item);
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				// Groups 5 and 7 to 10, and any unknown group, are left to the base class.
				return super.onContextItemSelected(m);
		}

		// Handled groups return true even when their guard conditions skipped the action.
		return true;
	}

	@Override
	public void onCreate(final Bundle inState) {
		// The base onCreate runs first so the layout exists before the views below are looked up.
		super.onCreate(inState);

		broadcastSender = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194847_activity_title);

		// Show the playback controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio controls layout.
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			final View stubInflated = stub.inflate();
			if (stubInflated == null) {
				// Controls could not be shown
				stub.setVisibility(View.GONE);
			}
		}

		// Get the controls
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

		// Recycler view from which tracks can be started
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station index already set is kept; otherwise the default from StationNames is used.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// True when track info was showing or being fetched
		boolean needRefresh;
		// On re-creation, a dialog that was showing or a fetch in flight sets needRefresh, which
		// makes the playlist load below use a maximum age of 0 instead of 24 hours.
		if (inState != null) {
			// Activity is being re-created
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			needRefresh = showingTrackInfo;
			lastBadHtml = inState.getString("LastBad7Html");
			trackInfoItem = inState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				needRefresh = true;
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			statusText = inState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}
		else
			needRefresh = false;

		// The auto-play track is read only on a fresh launch, so re-creation after rotation does
		// not start it again.
		final Intent intent = getIntent();
		if (intent != null && inState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, the resource arrays decide the path. An expandable playlist is
		// loaded through the manager, and the refresh action is kept. Otherwise the playlist is
		// built here from the title, file, description and type arrays and shown at once.
		if (!Radio194847_PlaylistManager.isLoadingOrExpanding(this)) {
			// Read the audio file list from the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194847_track_types, R.array.Radio194847_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				requestLoadPlaylist((!showingTrackInfo && !needRefresh) ? (86400000l /* 24 hours */) : 0);
			}
			else {
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio194847/radio_playlist_586937_236164_194847";
				final Playlist.PlaylistExpander tracks = pe.withResources(this, R.array.Radio194847_track_files, R.array.Radio194847_track_titles, R.array.Radio194847_track_descriptions, R.array.Radio194847_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				updateRecycler();
			}
		}
		else {
			// Playlist is loading
			if (inState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194847_track_types, R.array.Radio194847_track_files);
			// The manager is already busy; a fresh start recomputes expandability, a re-created
			// one keeps the saved value. The spinner runs only while the manager is expanding.
			if (Radio194847_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume controls should set music play back
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display's rotation is stored in the rotation field.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Set the text color now, in case it's updated later
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO: {
				final Context context = this;

				final LayoutInflater inflater = LayoutInflater.from(context);
				final View layoutView = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = layoutView;
				return new android.support.v7.app.AlertDialog.Builder(context)
						.setTitle(R.string.track_info_dialog_title)
						.setView(layoutView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int whichButton)
						{
							showingTrackInfo = false;
						}
					})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
						.create();
			}

			case DIALOG_GET_TRACK_INFO: {
				// Cancelling this dialog cancels the fetch task and removes the dialog, so the
				// next request builds a new one.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;

								removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO: {
				// Nothing is filled unless the dialog is meant to be shown and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView tv;

				tv = ((TextView)trackInfoView.findViewById(R.id.title_text));
				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				// The same show-or-hide pattern repeats for artist, album, year, stream stats and
				// description.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = ((TextView)trackInfoView.findViewById(R.id.artist_text));
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = ((TextView)trackInfoView.findViewById(R.id.album_text));
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = ((TextView)trackInfoView.findViewById(R.id.year_text));
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = ((TextView)trackInfoView.findViewById(R.id.description_text));
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				final AudioItem i = trackInfoItem;

				if (i != null) {
					// Live streams get stream stats only when their URI is not the one in
					// lastBadHtml; otherwise only the title is shown.
					if (i.type.isLiveStream()) {
						if (isNewHtml(i.uri)) {
							// Get the stream info in a background task
							trackInfoItem = i;
							final TrackInfoTask.Listener fetchClient = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(final StreamInfo streamMetadata)
								{
									showTrackInfo(i, streamMetadata);
								}
							};
							final StreamInfoTask task = new StreamInfoTask(fetchClient);
							infoTask = task;
							task.execute(new String[]{i.uri});
						}
						else // Just show title only.
							showTrackInfo(i, StreamInfo.empty());
					}
					else {
						// Files go through AssetInfoTask when bundled as assets and RemoteInfoTask
						// otherwise; both report through the same callback.
						trackInfoItem = i;

						final TrackInfoCallback fetchClient = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// The callback may run off the UI thread, so the values are
								// captured first and the view work is posted to the handler. A
								// null info leaves album, artist and year empty.
								final String album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null, description = i.description;
								infoTask = null;
								trackInfoItem = null;

								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);

											trackInfoTitle = i.title;
											trackInfoAlbum = (album != null) ? album : "";
											trackInfoArtist = (artist != null) ? artist : "";
											trackInfoYear = (year != null) ? year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = description;

											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_AUDIO_TRACK_INFO);
										}
									});
							}
						};

						if (i.isAsset()) {
							final AssetInfoTask at = new AssetInfoTask(fetchClient);
							infoTask = at;
							try {
								String asset = i.uri;
								final String folder = (playlist != null) ? playlist.folder : null;
								// Assets live under the playlist folder; for example, folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder))
									asset = folder + "/" + asset;

								at.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
							}
							catch (final IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and an
								// error toast replaces the progress dialog.
								e.printStackTrace();

								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Radio194847.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
							}
						}
						else {
							final RemoteInfoTask rt = new RemoteInfoTask(fetchClient);
							infoTask = rt;
							rt.execute(new String[]{i.uri});
						}
					}
				}
				else if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							// No item was stored, for example after an odd re-creation, so the
							// progress dialog is dismissed with an error message.
							final String s = getString(R.string.error_unable_to_get_track_info);
							if (s != null)
								Toast.makeText(Radio194847.this, s, Toast.LENGTH_LONG).show();
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu m)
	{
		final MenuInflater i = getMenuInflater();
		i.inflate(R.menu.radio_list_options_menu, m);

		if (showShareAction) {
			MenuItem menuItem = m.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			m.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = m.findItem(R.id.refresh);
			// Starts an animation that was requested before the menu existed.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			m.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(i, m, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The base ad handling runs first, then the content ad is loaded into this layout.
		super.onDelayedAdLoad();

		// Show ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Allow winding down the track info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem m)
	{
		// Respond to menu items
		boolean handled = true;
		final int id = m.getItemId();
		if (id == R.id.goto_current_track) {
			// We don't keep track of current track when a list is not playing
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.share) {
			String listeningText = "";
			// Share prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the current item's URI when it is shareable. Without an active player it
			// uses the playlist's current item, and with no text at all it falls back to the
			// station name.
			final boolean playerActive = (audioService != null && audioService.hasCurrentTrack());

			String trackName = "";
			if (playerActive)
				trackName = audioService.getNowPlayingText();
			if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
				listeningText = getString(R.string.listening_to, trackName);

			// If streaming add the url
			if (playerActive) {
				final AudioItem i = audioService.getCurrentItem();
				if (i != null && i.hasShareableUri()) {
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += i.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem i = playlist.getCurrentItem();
				listeningText = buildListeningText(i);
			}

			if (listeningText.length() == 0)
				listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// handled stays false, so the base class also sees the shuffle items after the mode is
			// stored.
			handled = false;
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved before the playlist is rebuilt so updateRecycler can
			// return to it.
			savePlaybackState();
			expandPlaylist();
			final String EVENT = getEventName();
			final String STATE = getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop audio
				final Intent intent = new Intent(audioService.getStopAction(), null, Radio194847.this, audioService.getClass());
				startService(intent);
			}
		}
		else
			handled = false;

		return ((handled) || super.onOptionsItemSelected(m));
	}

	@Override
	protected void onPause() {
		// Scroll position and play state go to preferences every time the activity leaves the
		// foreground.
		super.onPause();

		// Save state
		savePlaybackState();

		retainingInstance = false;
	}

	// True if the url differs from the last one that gave bad html
	private boolean isNewHtml(final String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		// pendingItemIndex was stored before the request; the sound is applied only when the first
		// result is a grant.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including ones passed to the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// 50 is the request code of the write settings screen
		if (requestCode == 50) {
			// With access now granted, the stored request goes on to the storage permission step
			// in applySoundWithPermission; without it, the request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					applySoundWithPermission(pendingRequestCode, pendingItemIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		// Returning to an expandable list re-checks the manager. A list left expanded is rebuilt,
		// and a saved one is reloaded if it is within one day.
		super.onRestart();

		// Update the list if it's expandable, to make sure state is shown correctly
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio194847_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestLoadPlaylist(86400000l /* 24 hours */);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState)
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
		// Marks that the activity is being re-created for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194847_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// The activity type reported to analytics is the fixed string "Radio".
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

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if there's not already a client
		// This will cause the service to start
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Update with any new information
		if (audioReceiver == null) {
			// Audio service broadcasts: state, now-playing text, position, track change and error.
			final IntentFilter i = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			i.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			i.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			i.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastSender.registerReceiver(audioReceiver, i);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter i = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastSender.registerReceiver(ringtoneReceiver, i);
		}

		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			final IntentFilter i = new IntentFilter("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastSender.registerReceiver(playlistReceiver, i);
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio194847_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service.  This should not stop the service unless it's not playing.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister any broadcast receiver
		if (audioReceiver != null) {
			broadcastSender.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastSender.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastSender.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);

		trackTitleView = null;
		seekBar = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int swatchTextColor)
	{
		if (color != -1) {
			toolbarColor = color;

			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyThemeColor(final int swatchTextColor)
	{
		int textRgb = swatchTextColor;

		if (textRgb == -1) {
			final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				textRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				textColor = textRgb;
			}
		}
		else {
			textColor = textRgb;
		}

		tintColor = textColor;

		final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}
		ImageView image;
		image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView text;
		text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(textColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(textColor);
		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	private boolean isCellularPhone()
	{
		// Anything without a phone radio is treated as not being a phone.
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A {@link BroadcastReceiver} to receive the response from the SetRingtoneService when the ringtone is set
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * A {@link BroadcastReceiver} for broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * A {@link BroadcastReceiver} for state, position and text changes from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				final int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant for valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing shows the pause button and resets progress to 0:00 before
						// audio starts.
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						// While paused the time text blinks until another state stops the timer.
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the time, and the seek bar
				if (seekBar != null) {
					// The same position value drives both the seek bar progress and the formatted
					// time.
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. After a stop, new text is blanked unless
				// the title already shows no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}

	}

	/**
	 * Set from the launch intent's AutoPlayTrack extra; -1 means none. The service connection or
	 * updateRecycler consumes it once.
	 */
	int autoPlayTrack = -1;

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		final String savedShuffle = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = (savedShuffle != null) ? Playlist.ShuffleMode.valueOf(savedShuffle) : null;

		if (shuffle == null)
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffle;
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffle;
		if (audioService != null) {
			final Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
				playingPlaylist.shuffleMode = shuffle;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeat, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeat.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void playTrack(final int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; without an adapter or item nothing plays.
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null)
			if (audioService != null) {
				// Start the audio service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlayerUi();
			}
	}

	private String getSoundName(final int type)
	{
		String soundName = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundName;
	}

	private static final String getEventName()
	{
		String eventName = "Radio";

		eventName = eventName.toLowerCase();
		eventName += "_event";

		return eventName;
	}

	private void setAsSound(final int itemIndex, final int soundType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and a ringtone is set only on a phone. Then
		// SetRingtoneService receives the item, the playlist folder and the type. Its result comes
		// back as a broadcast to SetRingtoneReceiver.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			// External storage is not available for writing
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected file
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex))
				item = playlist.getItem(itemIndex);
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Set the ringtone
		if (item != null) {
			// A live stream can't be used as a sound
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// Start the SetRingtoneService
			final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
			ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(ringtoneIntent);

			return;
		}

		// Reached when the index was invalid or the slot was empty.
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	int rotation = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(final String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	// Show the pause button while this playlist is playing, the play button otherwise
	private void updatePlayPauseVisibility(final boolean playing)
	{
		// The pause button shows only when playing and the service's playlist is this one; in
		// every other case the play button shows.
		final boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Views cached lazily; onStop clears trackTitleView and seekBar so they are found again in the
	 * re-created layout.
	 */
	TextView trackTitleView;
	TextView timeCurrentView;
	private SeekBar seekBar;
	private CacheLoader cacheLoader;
	private Playlist playlist;
	/**
	 * Each tick flips the time text between visible and invisible while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView == null)
				return;

			if (blinkVisible)
				timeCurrentView.setVisibility(View.VISIBLE);
			else
				timeCurrentView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible = false;

	private boolean isCurrentPlaylistPlaying()
	{
		if (audioService != null && playlist != null)
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				return true;
		return false;
	}

	private boolean cachedFileExists(final String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * A {@link android.os.AsyncTask} to sync up the cache service and playback service to the actual play progress.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio194847 radio;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(final Void[] params)
		{
			boolean needNotify = false;

			if (radio.playlist != null && radio.cacheService != null) {
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					final boolean isCurrent = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When another list is playing, pi is AudioItem.empty() and isCurrent is
					// false, so the current-track status branch below is skipped.
					final AudioItem pi = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

					final int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem ai = radio.playlist.getItem(i);
						if (ai == null)
							continue;

						final String key = ai.uri;
						final boolean isCurrentTrack = ai.isSameAs(pi);

						if (radio.cacheService.hasItem(key)) {
							final CacheItem ci = radio.cacheService.getCacheItem(key);
							// A downloaded flag with a missing file is cleared. A DOWNLOADED state
							// without the flag becomes downloaded if the file exists, or NONE if
							// it does not.
							if (ci.downloaded) {
								if (!radio.cachedFileExists(ci.fileName)) {
									radio.cacheService.setDownloaded(key, false);
									needNotify = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (radio.cachedFileExists(ci.fileName))
									radio.cacheService.setDownloaded(key, true);
								else
									radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								needNotify = true;
							}

							// Download queued items if downloads are allowed
							final CacheItem.CacheState status = ci.state;
							// Queued items are enqueued only while NetworkState allows downloads.
							// The following else pairs with this test, so PLAYING or STREAMING
							// marks are reset to STOPPED only when it fails and the row is not the
							// current track.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (ai.isDownloadable() && !ai.type.isLiveStream())
									radio.cacheService.enqueueDownload(ai.uri);
							}
							else
								// Reset any cache items that don't match the current item and state
								if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									if (!isCurrent || !isCurrentTrack) {
										radio.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										needNotify = true;
									}
						}

						// Set the player status for the currently playing item
						if (isCurrent && isCurrentTrack)
							if (radio.audioService.isPlaying()) {
								radio.cacheService.setStatus(key, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								needNotify = true;
							}
							else if (radio.audioService.isPaused()) {
								radio.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								needNotify = true;
							}
					}
				} else {
					// Sync up download status regardless of what is playing
					final int count = radio.playlist.size();
					// Without the audio service only the downloaded-file reconciliation runs.
					for (int i = 0; i < count && isCancelled() == false; i++) {
						final AudioItem ai = radio.playlist.getItem(i);
						if (ai == null)
							continue;

						// See if the item is marked as downloaded, but the file doesn't exist
						final String key = ai.uri;

						if (radio.cacheService.hasItem(key)) {
							final CacheItem ci = radio.cacheService.getCacheItem(key);
							if (ci.downloaded) {
								if (!radio.cachedFileExists(ci.fileName)) {
									radio.cacheService.setDownloaded(key, false);
									needNotify = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Either it was deleted, and should show as NONE, or it exists and should show as DOWNLOADED.
								if (radio.cachedFileExists(ci.fileName))
									radio.cacheService.setDownloaded(key, true);
								else
									radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								needNotify = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(needNotify);
		}

		@Override
		protected final void onPostExecute(final Boolean needNotify)
		{
			// Rows are redrawn only if the task was not cancelled and something changed.
			if (!isCancelled() && needNotify.booleanValue() == true && radio.recyclerView != null) {
				// Regenerate list
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder holds a reference to the service itself. Once connected, the UI is
			// refreshed and blinking starts if this list is paused.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// Refresh any play UI that may be showing service-specific values
			refreshPlayerUi();

			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Get the playlist from the service, to see whether it is loaded
			// If it's not, then set it from the local copy
			if (playlist != null && audioService != null) {
				// A service with no playlist, or an empty one, gets the local copy. If the service
				// already plays the same list, its copy replaces the local one so indices and
				// state match, and the adapter switches to it.
				final Playlist ap = audioService.getPlaylist();
				if (ap == null || ap.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
					// Compare playlist to local version
					if (playlist.isSamePlaylist(ap)) {
						// Use the version the service is playing
						playlist = ap;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(ap);
					}
				// A requested track takes precedence over playing the first track, and each
				// request is consumed once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The cache service is pointed at the shared cache file, and this activity's own cache
			// file is merged into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio194847_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
	 * and is handed to the service, a missing one triggers expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, because it compares the
				// service's list with the old local one.
				final boolean replaceActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
				// The saved repeat name must be a RepeatMode constant; no saved value means OFF.
				final Playlist.RepeatMode repeat = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = currentShuffleMode();

				final Playlist thePlaylist = Radio194847_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setPlaylistForService(playlist);
					updateRecycler();
					// The loaded playlist is written back through the manager straight away.
					savePlaylistState();
					if (replaceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Enable play and pause buttons if there's something to play
					refreshPlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean replaceActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// An expanded playlist starts with repeat OFF, while shuffle keeps the current
				// mode.
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = currentShuffleMode();

				final Playlist thePlaylist = Radio194847_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setPlaylistForService(playlist);
					updateRecycler();
					if (replaceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renbelix.narodnamuzika.Radio194847.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the error code and take appropriate action
				final String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; ERROR_EXPANDING stops
					// the spinner, and the other errors are ignored.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	private void updateRecycler()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194847));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the remembered position
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			// Auto start playback if requested
			if (autoPlayTrack >= 0) {
				boolean doPlay = false;
				final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
					doPlay = true;
				else if (audioService.isPaused() && !isCurrent)
					doPlay = true;

				if (doPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean doPlay = false;
				final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
					doPlay = true;
				else if (audioService.isPaused() && !isCurrent)
					doPlay = true;

				if (doPlay)
					playTrack(0);
			}
			else
				return;

			// Reached only after one of the auto-play branches ran.
			autoPlayFirst = false;
		}
	}

	private void savePlaybackState()
	{
		// Get the current scroll position and based on that calculate the first visible track
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION (-1), for example with an empty
			// list, is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			// Save the scroll position
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisiblePosition);

					// playerState and currentTrack go into the activity's own preferences,
					// separate from the audio preference file.
					if (playlist != null) {
						// Save the current play mode
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void refreshPlayerUi()
	{
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	private void savePlaylistState()
	{
		// Save playlist in a separate thread
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.action.SAVE", null, this, Radio194847_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194847_playlist.json");
		Radio194847_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				// Update the seek bar position and restart the runnable
				boolean postAgain = false;

				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					postAgain = audioService.isPlaying();
					if (postAgain)
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					final int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					postAgain = audioService.isPlaying();
					if (postAgain)
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Dialog id for the track info dialog itself.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;

	// Hand the new playlist to the audio service, keeping the current track if the service plays the same list
	private void setPlaylistForService(final Playlist newPlaylist)
	{
		// If the service holds a playlist that is neither identical to the local list nor the same
		// list as the new one, nothing is handed over. For the same list, the current index is
		// carried over: the service's index if it still points at the service's current item;
		// otherwise the item is found in the new list by item, then by URI. For example, an item
		// at 4 in the old list that sits at 6 in the new list makes 6 current.
		if (audioService != null && newPlaylist != null) {
			final Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.prepare();
				if (!playingPlaylist.isIdentical(playlist)) {
					if (!playingPlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = playingPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state whenever the service had a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int i)
	{
		if (playlist != null && playlist.isValidIndex(i)) {
			final AudioItem item = playlist.getItem(i);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && isCellularPhone())
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	// Animate the refresh icon
	private void stopRefreshAnimation()
	{
		// Collapsing the action view ends the spinner, and the pending flag is cleared so
		// onCreateOptionsMenu does not restart it.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation()
	{
		// If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
		// starts it later.
		boolean waiting = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			waiting = false;
		}

		startProgressWhenReady = waiting;
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194847.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194847_PlaylistManager.class);
		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio194847/radio_playlist_586937_236164_194847";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = currentShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio194847_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194847_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194847_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194847_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194847_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194847_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}
}
