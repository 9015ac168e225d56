/*
 * Runs a radio station screen that lists a playlist, drives playback through a bound audio service
 * and tracks downloads through a bound cache service. The playlist comes either straight from
 * resource arrays or from a background playlist manager service, whose results arrive as local
 * broadcasts in PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes all of it, so the service references and receivers exist only between those
 * two calls. Button taps, row taps and context menu picks become intents to the audio service, and
 * AudioServiceReceiver mirrors the service's state back onto the controls. Track info, ringtone
 * setting and sharing are layered on top through managed dialogs, permission requests and a
 * ringtone service.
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
 * Registers itself as the click listener for the transport buttons and as both the row-click and
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Radio195576 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// File with our cached items
	private final static String cacheFile = "Radio195576_cache.dat";

	/**
	 * True while the track info dialog (id 2) is meant to be up; the dialog's OK and cancel
	 * handlers clear it, and it is kept in the saved bundle so a recreated activity reloads the
	 * playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position, so both skip their work while it is still null.
	 */
	private View trackInfoView;
	/**
	 * showTrackInfo fills these fields, onPrepareDialog displays them and the bundle carries them
	 * across recreation; showTrackInfo sets artist, album and year to empty strings, which makes
	 * onPrepareDialog hide those rows for values it produced.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line server status text built by showTrackInfo from a StreamInfo result; it is left
	 * empty when the result is null or the shared StreamInfo.empty() instance.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * a posted scrollTo in onPrepareDialog so it lands after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched: it is set before showDialog(3), read by
	 * onPrepareDialog(3), and cleared by showTrackInfo, a failed asset open, a cancelled progress
	 * dialog or onDestroy; it is saved as a parcelable so a recreated screen still knows a fetch
	 * was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can call cancel(true) on it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Marked volatile; isNewHtml compares a live stream's uri against it, and a match makes
	 * onPrepareDialog show the dialog at once with empty info instead of starting a
	 * StreamInfoTask.
	 */
	volatile String lastBadHtml;

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share actions use it
	 * for the station name when no track label can be built.
	 */
	int stationIndex = -1;
	/**
	 * Default colors until applyThemeColors replaces them from the toolbar theme or from a swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady and painted onto the music controls background.
	 */
	private int toolbarColor;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding is raised as soon
	 * as bindService is called, so onStart does not start a second bind while the first connection
	 * is still pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Created in onCreate; playTrack, the prev and next buttons and several receivers read its
	 * adapter without a null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
	 * for expandable playlists and it is carried in the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress that came before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressPending;
	/**
	 * Null until the options menu is built with the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Last text handed to setTrackTitle; it is stored even when the title view cannot be found,
	 * and it is saved in the bundle and shown again in onCreate.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * A single Toast is reused so a new message replaces the old one instead of stacking behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Taken from the binder in onServiceConnected; onStop unbinds but leaves this reference set,
	 * and only onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * The list shown on screen; the playlist manager's result replaces it on load or expand, and
	 * onServiceConnected swaps in the service's own object when both describe the same playlist.
	 */
	private Playlist playlist;
	private static boolean enabled = true;
	/**
	 * Set when cacheConnection connects; the context menu cache actions call it directly when
	 * present and fall back to startService intents for AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheLoader pendingCallback;
	/**
	 * Static and shared by every instance of this screen; isParentReachable asks it whether a
	 * parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * These flags gate both the entries that onCreateItemContextMenu adds and the handling in
	 * onContextItemSelected; they are never reassigned here, so of the sound actions none is
	 * offered and only track info and share appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Created when the activity is constructed, so its posts run on the main thread; showTrackInfo
	 * relies on this to touch dialogs from a task callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled with interruption in onStop so a reconciliation pass cannot outlive the bound
	 * services.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Local broadcasts only; the three receivers are registered in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Represents an asynchronous task used to update the UI from
	 * cached data.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute dereference it
		 * without a check.
		 */
		Radio195576 activity;

		/**
		 * Walks the playlist off the main thread and reconciles each track's cache record with the
		 * files on disk and with the playback service; the returned Boolean tells onPostExecute
		 * whether any record changed and the list must redraw.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Becomes true as soon as any cache record is rewritten, and only then does the list
			// get refreshed.
			boolean updated = false;

			// Both the playlist and the cache service are required; without them no record is
			// touched and false comes back.
			if((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once per pass; queued items are re-enqueued only when NetworkState allows
				// downloading at that moment.
				boolean downloadOK = NetworkState.isDownloadAllowed();
				if(activity.audioService != null) {
					// When the service is playing some other playlist, currentItem becomes the
					// placeholder from AudioItem.empty(), and the PLAYING/STREAMING cleanup below
					// treats every track as not current.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on every track so onStop's cancel ends the pass
					// between items.
					for(int track = 0; (track < trackCount) && (!isCancelled()); track++) {
						AudioItem audioItem = activity.playlist.getItem(track);
						if(audioItem != null) {
							// The cache service keys its records by the item's uri.
							String itemKey = audioItem.uri;

							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if(activity.audioCacheService.hasItem(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

								/*
									We have this item. Check state and perform appropriate actions.
								*/
								if(cacheItem.downloaded) {
									// Manually stored
									boolean networkAccessible = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
									// networkAccessible is true only when the record has a
									// non-empty file name and that file exists at getFilePath; a
									// manually stored track whose file is gone loses its
									// downloaded flag.
									if(!networkAccessible) {
										activity.audioCacheService.setDownloaded(itemKey, false);
										updated = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Automatically downloaded
									boolean networkAccessible = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
									// A finished automatic download whose file is present is
									// promoted to the downloaded flag; if the file is missing the
									// state goes back to NONE. Either way the record changed, so
									// updated is set.
									if(networkAccessible) {
										activity.audioCacheService.setDownloaded(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// status comes from the cacheItem fetched before the writes above
								// and drives two cases: QUEUED items are re-enqueued, and PLAYING
								// or STREAMING items that are no longer the service's current
								// track are marked STOPPED.
								CacheItem.CacheState status = cacheItem.state;

								if(downloadOK && (status == CacheItem.CacheState.QUEUED)) {
									if(audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) { // We don't cache live streams
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else {
									// Example: the service moved from track 2 to track 3; track
									// 2's record still reads PLAYING, fails isCurrentItem, and is
									// set to STOPPED so its row stops showing as active.
									if((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
										if (!playingThisPlaylist || !isCurrentItem) {
											// It was stopped somehow, just update the display status.
											activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}

							// The service's current track mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state continue
							// skips the write and leaves the record as set above.
							if(playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState streamingState = CacheItem.CacheState.NONE;
								if(activity.audioService.isPlaying()) {
									streamingState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if(activity.audioService.isPaused()) {
										streamingState = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
								}
								activity.audioCacheService.setStatus(itemKey, streamingState);
								updated = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; there is no queue
					// handling and no play-state mirroring.
					int trackCount = activity.playlist.size();
					for(int track = 0; (track < trackCount) && (!isCancelled()); track++) {
						AudioItem audioItem = activity.playlist.getItem(track);
						if(audioItem != null) {
							String itemKey = audioItem.uri;

							if(activity.audioCacheService.hasItem(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

								/*
									We have this item. Check state and perform appropriate actions.
								*/
								if(cacheItem.downloaded) {
									// Manually stored
									boolean networkAccessible = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
									if(!networkAccessible) {
										activity.audioCacheService.setDownloaded(itemKey, false);
										updated = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Automatically downloaded
									boolean networkAccessible = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
									if(networkAccessible) {
										activity.audioCacheService.setDownloaded(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			// Boxed so the untyped AsyncTask can hand it to onPostExecute.
			return new Boolean(updated);
		}

		/**
		 * Runs on the main thread; a cancelled task, or a pass that changed nothing, leaves the
		 * adapter alone.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean updated = (Boolean) result;

			if((! isCancelled()) && updated) {
				// Something was updated
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged(); // Tells it to ask for size and refresh
					}
				}
			}
		}
		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled pass never
		 * refreshes the list.
		 */
		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Fixed switch for this screen: downloading is off.
	 */
	private static boolean isDownloadEnabled() {
		return false;
	}

	/**
	 * Fixed switch for this screen: the progress display is on.
	 */
	private static boolean isProgressVisible() {
		return true;
	}

	/**
	 * Fixed switch for this screen: now-playing text is shown.
	 */
	private static boolean isNowPlayingTextShown() {
		return true;
	}

	/**
	 * Fixed switch for this screen: caching is off; onServiceConnected passes this value to
	 * setAutoStart on the audio service.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Expands the playlist from the base arrays
	 */
	private void expandPlaylist() {
		// Expand the playlist in the background using our playlist manager.
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195576_PlaylistManager.class);
		// The expander only describes the playlist (path, modes, owning class); the track data
		// goes to the manager as resource array ids in the intent, and the result comes back
		// through a PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio195576/radio_playlist_586937_236164_195576";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Shuffle comes from the saved preference or current state, while repeat is reset to OFF;
		// the PLAYLIST_EXPANDED handler applies OFF again.
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The manager's static current playlist is replaced before its service starts; the
		// expanded result is read back later through getCurrentPlaylist.
		Radio195576_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195576_track_files);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195576_track_titles);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195576_track_descriptions);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195576_track_types);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195576_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		// Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
		// it.
		showRefreshAction();
	}

	/**
	 * The adapter is created on the first call and only has its playlist swapped later; the list
	 * then scrolls to the stored position, and a pending autoplay is consumed once both playlist
	 * and service are present.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195576));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		// Go to stored playlist item position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			// Position written by savePlaybackState into the activity-private preferences; 0 when
			// nothing has been stored yet.
			int listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null) {
			if(audioService != null) {
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so it never interrupts what the user is hearing. Example: service
				// paused on this same playlist means nothing plays, yet autoPlayTrack is still
				// reset to -1, so the request is used up either way.
				if(autoPlayTrack >= 0) {
					// Start playing the track indicated after loading or expanding.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Get shuffle mode that applies to this instance
	 * @return the shuffle mode that applies to this instance
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		// Priority: saved preference, then the playlist's own mode, then the service's, and
		// finally SEQUENTIAL; a stored name that matches no enum constant makes valueOf throw
		// IllegalArgumentException.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Get preferences
	 * @return our shared preferences
	 */
	private SharedPreferences getPrefs() {
		// One preferences file shared by name across instances, holding PLAYLIST_MODE and
		// REPEAT_MODE; it is separate from getPreferences, which keeps this activity's list
		// position.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Both buttons share clickHandler, which tells them apart by its which argument; dismissing
	 * with back or outside the dialog goes to cancelHandler instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickHandler)
			.setNegativeButton(R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three TYPE_ constants.
	 */
	private String soundTypeName(int type) {
		final int resourceId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Save playback state so we can preserve it later
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			// First fully visible row; -1 means none is fully visible (an empty list, for example)
			// and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);

					if(playlist != null) {
						// Playback state and current index are saved only when a playlist exists;
						// commit writes synchronously before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the preferences changes
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", followed by a space and the uri when hasShareableUri is true, and
	 * the whole is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if(item != null) {
			String title = item.title;
			if((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parentheses are added only when at least one of artist, album and year is
				// non-empty, and the present parts are joined with ", " in that order.
				if(hasArtist || hasAlbum || hasYear) {
					String infoString = title + " (";

					if(hasArtist) {
						infoString += artist;
						if(hasAlbum) {
							infoString += ", " + album;
						}
						if(hasYear) {
							infoString += ", " + year;
						}
					} else {
						if(hasAlbum) {
							infoString += album;
							if(hasYear) {
								infoString += ", " + year;
							}
						} else {
							if(hasYear) {
								infoString += year;
							}
						}
					}
					infoString += ")";
					title = infoString;
				}

				if(item.hasShareableUri()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				label = title;
			} else {
				// With no title the label is the uri, or stays empty when the uri is empty too; a
				// null item also leaves it empty.
				String url = item.uri;
				if((url != null) && (url.length() > 0)) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * From API 23 WRITE_SETTINGS is a special permission checked with Settings.System.canWrite; on
	 * older releases it is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		final boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's (possibly the same object)
	 * and persists its name; callers from the options menu pass null text, so that path shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist svcPlaylist = null;
		if(audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name()); // remember for next time
				editor.commit(); // Commit the preferences changes
			}
		}

		if((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The service is updated through setRepeatMode while the screen's playlist gets its field set
	 * directly; the mode name is persisted for PLAYLIST_LOADED to restore.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name()); // remember for next time
				editor.commit(); // Commit the preferences changes
			}
		}

		if((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Empty or null text is ignored.
	 */
	private void showToast(String text) {
		if((text != null) && (text.length() > 0)) {
			// Reuse one toast so messages replace each other
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up lazily and caches it; the value is dropped silently when the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String timeString) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is stored before the view lookup so the text survives in the bundle even when the
	 * view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone-capable device when the target is the ringtone; a toast reports the
	 * first check that fails. The copy itself is done by SetRingtoneService, which reports back
	 * through a local broadcast.
	 */
	private void setSystemSound(int trackIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final AudioItem item;
			if(playlist != null) {
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Devices without telephony cannot get a ringtone, though notification and alarm
				// sounds are still allowed.
				if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// Set the file using our service in background
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(ringtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Is the phone service available?
	 * @return true if the phone service is available, otherwise false.
	 */
	private boolean hasPhoneService() {
		// A missing telephony manager is treated as a phone, so the ringtone option stays
		// available.
		final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr == null) {
			return true; // Assume a phone when there is no manager
		} else {
			return mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	/**
	 * Stores the pending type and track so onActivityResult can resume after the system settings
	 * screen; choosing negative or cancelling the dialog resets both to -1.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		ringtoneType_ = ringtoneType;
		ringtoneTrack_ = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								// Request code 50 is the one onActivityResult checks for.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// NEGATIVE, NEUTRAL
								ringtoneType_ = -1;
								ringtoneTrack_ = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					ringtoneType_ = -1;
					ringtoneTrack_ = -1;
				}
			}
		);
	}

	/**
	 * maxAge is passed straight to the manager; onCreate passes 0 while track info is showing or
	 * being fetched and 86,400,000 ms (24 × 60 × 60 × 1000, one day) otherwise. The manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge_milliseconds) {
		// Load our playlist into memory asynchronously using our playlist manager.
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.action.LOAD", null, Radio195576.this, Radio195576_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195576_playlist.json");
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_milliseconds);
		startService(playlistIntent);
	}

	/**
	 * The item comes from the adapter, so refreshPlaylistView must have set one; with no item or
	 * no bound service nothing plays, although the playlist's current index has already moved.
	 */
	private void playTrack(int itemIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(itemIndex); // Just mark it, actual item may not exist yet
		}

		// recyclerView is dereferenced directly here, so this must not run before onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(itemIndex);
		}

		if(item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Every path in this screen sets the same player type 3 and turns autostart off
				// before asking the service to play.
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				// Start playback
				Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playbackIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemIndex);
				startService(playbackIntent);

				// Clearing the cached view makes syncPlaybackUi re-read the now-playing text from
				// the service.
				trackTitleView = null;

				// When not yet bound, the play intent is reused to bind, and onServiceConnected
				// then syncs the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Show tracking information
	 * @param item the item
	 * @param result the metadata result
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// May be called from a task callback; the fetch state is cleared at once, and all dialog
		// work is posted to the main-thread handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by reference. Any other result, even one with
					// no details, gets the server status block.
					if ((result != null) && (result != StreamInfo.empty())) {
						String status;
						String metaString;
						String lineSeparator = System.getProperty("line.separator");

						// Example: item title "Station" and song title "Tune" give "Station", a
						// blank line, then "Tune"; an empty song title leaves just the item title.
						if (result.getSongTitle().length() > 0) {
							metaString = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							metaString = item.title;
						}

						// Build shoutcast string

						int status_stringId;
						// Any non-zero status is shown as online and zero as offline.
						if (result.status != 0) {
							status_stringId = R.string.metadata_status_online;
						} else {
							status_stringId = R.string.metadata_status_offline;
						}
						status = getString(status_stringId) + lineSeparator;

						// Five lines in all: status, current and unique listeners, peak, maximum
						// and bitrate, joined with the platform line separator and with none after
						// the last.
						status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
						status += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
						status += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
						status += getString(R.string.metadata_bitrate, result.bitrate);

						trackInfoTitle = metaString;
						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag has to be set before showDialog, because onPrepareDialog(2) fills
					// the view only while it is true.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * ringtoneType here is the menu group code 1, 2 or 3 rather than a RingtoneManager constant;
	 * it doubles as the permission request code so onRequestPermissionsResult can tell which sound
	 * was asked for.
	 */
	private void setSystemSoundWithPermission(final int ringtoneType, final int trackIndex) {
		ringtoneType_ = ringtoneType;
		ringtoneTrack_ = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The explanation dialog appears only when the system says a rationale is due,
			// typically after an earlier denial; otherwise the request goes straight out.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio195576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType_);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								case DialogInterface.BUTTON_NEUTRAL:
								default:
									ringtoneType_ = -1;
									ringtoneTrack_ = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							ringtoneType_ = -1;
							ringtoneTrack_ = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps group codes 1, 2 and 3 to ringtone, notification and alarm; any other code does
			// nothing, and the pending fields are cleared in every case.
			final int actualType;
			switch (ringtoneType) {
				case 1:
					actualType = RingtoneManager.TYPE_RINGTONE;
					setSystemSound(trackIndex, actualType);
					break;
				case 2:
					actualType = RingtoneManager.TYPE_NOTIFICATION;
					setSystemSound(trackIndex, actualType);
					break;
				case 3:
					actualType = RingtoneManager.TYPE_ALARM;
					setSystemSound(trackIndex, actualType);
					break;
				default:
					break;
			}
			ringtoneType_ = -1;
			ringtoneTrack_ = -1;
		}
	}

	/**
	 * Do we have this html already?
	 * @param fromUrl the url we want to get html for
	 * @return true if it's new, otherwise false
	 */
	private boolean isNewHtml(final String fromUrl) {
		// A null url counts as not new, and so does a url equal to lastBadHtml.
		return (fromUrl != null) && (! fromUrl.equals(lastBadHtml));
	}

	/**
	 * The manager's static current playlist is replaced before the SAVE request so the service
	 * saves this exact list; its PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.action.SAVE", null, Radio195576.this, Radio195576_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195576_playlist.json");
		Radio195576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Does nothing unless the service is playing this playlist; then it refreshes the title (only
	 * when the cached view was cleared), the elapsed time and the play/pause buttons.
	 */
	private void syncPlaybackUi() {
		if(audioService != null) {
			if(isPlayingThisPlaylist()) {
				if(audioService.hasCurrentTrack()) {
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentString = "0:00";
					// A position of -1 means the service has none and is shown as "0:00".
					if(currentPosition != -1) {
						currentString = TimeFormatter.format(currentPosition);
					}
					setCurrentTimeText(currentString);
					if(audioService.isPlaying() && (currentTimeView != null)) {
						// Old posts are removed before the new one so only one progressTicker
						// chain runs at a time.
						currentTimeView.removeCallbacks(progressTicker);
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}

				boolean music = audioService.isPlaying();
				updatePlayPauseButtons(music);
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress; when the menu is not built yet
	 * the request is parked in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		progressPending = false;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared after collapsing so a later menu rebuild does not bring the progress back.
		progressPending = false;
	}

	private boolean isPlayingThisPlaylist() {
		// The service's playlist is compared by isSamePlaylist, not by reference.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Update the state of the play and pause buttons
	 * @param musicMode if music is playing
	 */
	private void updatePlayPauseButtons(final boolean musicMode) {
		// Exactly one of play and pause is visible: pause only while music plays from this
		// playlist. Example: the service playing another station's playlist still shows play here.
		boolean playVisible = (!musicMode) || (!isPlayingThisPlaylist());
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(!playVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean autoPlayPending;
	/**
	 * Taken from the launching intent's AutoPlayTrack extra on a fresh start; refreshPlaylistView
	 * or onServiceConnected, whichever first has both a playlist and a service, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when the resource arrays make the playlist expandable; it picks the manager load path
	 * in onCreate and gates the reload in onRestart and the save in onStop, and it is kept in the
	 * bundle.
	 */
	private boolean playlistExpandable;

	@Override
	public final void onItemClick(final int trackItem) {
		// Negative positions such as RecyclerView's NO_POSITION are ignored.
		if(trackItem < 0) {
			return;
		}

		playTrack(trackItem);

		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * color -1 means read the text color from the toolbar theme; otherwise the given color is
	 * used. The accent for tintColor is derived from the theme, while the play, pause, stop and
	 * text views all get textColor.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				textColor = ThemeUtils.getTextColor(themedContext);
			}
		} else {
			textColor = color;
		}
		tintColor = textColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			tintColor = ThemeUtils.getAccentColor(themedContext, textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The settings screen gives no useful result code, so the permission is checked again
		// here; when it is granted, the stored type and track resume the ringtone flow.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if((ringtoneType_ != -1) && (ringtoneTrack_ != -1)) {
					setSystemSoundWithPermission(ringtoneType_, ringtoneTrack_);
				}
			} else {
				// They declined
				ringtoneType_ = -1;
				ringtoneTrack_ = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Menu group code (1 ringtone, 2 notification, 3 alarm) of a sound request waiting for a
	 * permission, or -1 when none is pending; ringtoneTrack_ holds the track index.
	 */
	private int ringtoneType_ = -1;
	private int ringtoneTrack_ = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {

		if(view != null) {
			final int theid = view.getId();

			// Hands this playlist to the service and plays from its current index, or from 0 when
			// there is no playlist.
			if(theid == R.id.play) {
				// Play...
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playbackIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playbackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playbackIntent);

					// Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(theid == R.id.pause) {
				// Pause...
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if(theid == R.id.stop) {
				// Stop...
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if(theid == R.id.prev) {
				// Previous
				if(isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Error...
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(theid == R.id.next) {
				// Next
				if(isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Error...
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(theid == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, including
				// one restored from preferences.
				if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(theid == R.id.indicator_repeat) {
				// Cycle repeat mode
				switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The group id picks the action and the item id carries the track index, matching how
		// onCreateItemContextMenu adds entries.
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final Intent intent;
		final int itemGroupId = item.getGroupId();
		switch (itemGroupId) {
			// Set as ringtone
			case 1:
				// A disallowed sound action falls through to the final return true, so the event
				// is consumed without any action.
				if (ringtoneAllowed) {
					if(canWriteSettings()) {
						setSystemSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			// Set as notification sound
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						setSystemSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			// Set as alarm
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						setSystemSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			case 4:
				// Share
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String link;
							link = buildTrackLabel(audioItem);
							if(link.length() == 0) {
								String stationName = StationNames.getName(this, stationIndex);
								link = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, link);
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Track info
			case 6:
				// Only records the item and shows the progress dialog; onPrepareDialog(3) starts
				// the actual fetch.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 16: // Pause
				// Pauses only when the row is the service's current track in this same playlist;
				// any other row falls through to return true without acting.
				if((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// This item is the same as already queued up in the service. Don't reload the playlist.
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17: // Stop
				if((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// This item is the same as already queued up in the service. Stop playback but don't reload the playlist.
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			// For the current track, playback stops and its cached progress is set to 0; for any
			// other row only the cached progress is reset. true is returned early only after the
			// list has been refreshed.
			case 18: // Seek to beginning
				boolean handled = false;
				if(audioService != null) {
					if(playlist != null) {
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							// This item is the same as already queued up in the service. Don't reload the playlist.
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							handled = true;
						} else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							handled = true;
						}
						if(handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

			// Play...
			case 14:
			case 15:
				playTrack(itemId);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				return true; // Don't allow propagation

			// Wraps a PLAY intent in a PendingIntent so the cache service can start playback after
			// the download; it carries the playlist id, the manager prefix, the title and a nested
			// PendingIntent for loading the playlist file. Each PendingIntent gets a fresh
			// IdGenerator request code so the system does not reuse an earlier one.
			case 11: // Cache download, then play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) { // We don't cache live streams
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195576_PlaylistManager.getPrefix());
						if((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}
						Intent loadIntent = Radio195576_PlaylistManager.createLoadIntent(this, "Radio195576_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(autoplayIntent != null) {
							if(audioCacheService != null) {
								// The bound service is called directly; otherwise a DOWNLOAD
								// intent with the same autoplay data starts the cache service.
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							// Analytics
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Queues a background download for downloadable, non-live items, through the bound
			// service when available and by intent otherwise.
			case 12: // Download in background
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioItem.isDownloadable()) {
							if(! audioItem.type.isLiveStream()) { // We don't cache live streams
								if(audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				return true;
			// Cancelling needs the bound service; without one nothing happens but the event is
			// still consumed.
			case 13: // Cancel download
				if(playlist != null) {
					if(audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				return true;
			// Deletes the cached file directly when bound, otherwise through a DELETE intent.
			case 19: // Delete from cache
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Remove this file from our cache as a background action
							Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		// Reached by a break: disallowed sound or share actions, track info, and pause, stop or
		// seek that did not apply.
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195576_activity_title);

		// Inflates the control bar into the stub; setInflatedId(View.NO_ID) lets the inflated root
		// keep its own id from the layout.
		ViewStub playContainer = (ViewStub) findViewById(R.id.music_controls);
		if (playContainer != null) {
			playContainer.setLayoutResource(R.layout.radio_controls);
			playContainer.setInflatedId(View.NO_ID);
			View playerControls = playContainer.inflate();
			if (playerControls == null) {
				playContainer.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and wired to onClick; updatePlayPauseButtons reuses the
		// cached references.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain this view; rows are laid out linearly and a fixed size is
		// declared.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// If we have a saved instance state, restore our state...
		boolean showingDetail = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a fetch was under way, which forces a fresh playlist load
			// (max age 0) below.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				showingDetail = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent comingIntent = getIntent();
		// Read only on a fresh start so recreation after rotation does not replay the autoplay
		// request.
		if (comingIntent != null && savedInstanceState == null) {
			autoPlayTrack = comingIntent.getIntExtra("AutoPlayTrack", -1);
			comingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously through it,
		// while any other playlist is built synchronously from the resource arrays and shown at
		// once. When the manager is busy, its broadcast will deliver the result, so only the flags
		// and progress indicator are set up.
		if(!Radio195576_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195576_track_types, R.array.Radio195576_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || showingDetail ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Expand the playlist from the resource and repopulate the user interface.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195576/radio_playlist_586937_236164_195576";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio195576_track_files, R.array.Radio195576_track_titles, R.array.Radio195576_track_descriptions, R.array.Radio195576_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation the flag has already come back from the bundle, so it is
				// recomputed only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195576_track_types, R.array.Radio195576_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio195576_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start loading our ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// -1 means take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog;

		switch(id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);

			// Build a dialog to show the track info
			trackInfoView = factory.inflate(R.layout.audio_track_info,	null);
			// OK and cancel both clear showingTrackInfo so a recreated activity does not reopen
			// the dialog.
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			// Progress shown while the track info is fetched
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress stops the fetch and clears the pending item; if no task is
			// set, the dialog simply closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu The options menu in which you place your items.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Share is pinned as an action when visible; the refresh item is kept and captured only
		// when needRefreshAction is set, and a parked progress request is replayed on it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu); // this will bring in item/s from the xml

		// With the action bar, it is proper to have the share item visible if we're going to allow it
		if(shareVisible) {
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

		// If we have been called upon to refresh our data...
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If we're supposed to show a progress animation...
			if(progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Goes to the base class's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called when the ad is loaded, perfect time to change the ad layout!
	 */
	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout once the delayed ad is available.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the service reference so later callbacks find nothing
		// to act on.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when an options item is clicked
	 * @param item the item selected
	 * @return true if the item was handled, otherwise false
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Share text: with a current track, "listening to" plus the now-playing text (skipped when
		// it equals no_track) and the shareable uri; otherwise the current playlist item's label;
		// if both are empty, the station name.
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.share:
				String link;
				String stationName = "";
				if((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if((nowPlaying != null) && (nowPlaying.length() > 0) && (! nowPlaying.equals(getString(R.string.no_track)))) {
						stationName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currenItem = audioService.getCurrentItem();
					if((currenItem != null) && (currenItem.hasShareableUri())) {
						if(stationName.length() > 0) {
							stationName += " ";
						}
						stationName += currenItem.uri;
					}
				} else {
					if((playlist) != null && (playlist.getCurrentIndex() != -1)) {
						stationName = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if(stationName.length() == 0) {
					stationName = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				link = stationName;

				Intent playIntent = new Intent(Intent.ACTION_SEND);
				playIntent.setType("text/plain");
				playIntent.putExtra(Intent.EXTRA_TEXT, link);
				startActivity(playIntent);
				handled = true;
				break;
			// The shuffle cases leave handled false, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat cases count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Just show a toast
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first so refreshPlaylistView can restore it after the
				// re-expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		// Did we handle it?
		if(!handled) {
			// No
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state every time the screen leaves the foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Fills the track info dialog, or starts fetching the info for the progress dialog.
	 * @param id the identifier
	 * @param dialog the dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For id 2, each section's heading, divider and text are shown together when its text is
		// non-empty and hidden together otherwise; for id 3, the fetch matching the item type is
		// started.
		super.onPrepareDialog(id, dialog);

		if(id == 2) {
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title falls back to the track_has_no_title string.
					titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView metaTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (metaTextView != null) {
						metaTextView.setText(trackInfoArtist);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (metaTextView != null) {
						metaTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (metaTextView != null) {
						metaTextView.setText(trackInfoAlbum);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (metaTextView != null) {
						metaTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (metaTextView != null) {
						metaTextView.setText(trackInfoYear);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (metaTextView != null) {
						metaTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (metaTextView != null) {
						metaTextView.setText(trackInfoShoutcast);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (metaTextView != null) {
						metaTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (metaTextView != null) {
						metaTextView.setText(trackInfoDescription);
						metaTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the dialog has laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (metaTextView != null) {
						metaTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// With no pending item (for example after recreation once the fetch had finished), the
			// progress dialog is removed on the next loop pass.
			final AudioItem audioItem = pendingTrackInfoItem;
			if(audioItem != null) {
				// Perform action for dialog to be shown
				if (audioItem.type.isLiveStream()) {
					if(isNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo result) {
								showTrackInfo(audioItem, result);
							}

							void onProgressReady(final int bytesRead) {
							}
						};

						StreamInfoTask task = new StreamInfoTask(infoHandler);
						trackInfoTask = task;
						String[] params = new String[]{audioItem.uri};
						task.execute(params);
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;

					TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamInfo result) {
							showTrackInfo(audioItem, result);
						}

						void onProgressReady(final int bytesRead) {
						}
					};

					// Assets are opened from the playlist folder. Example: folder "audio" and uri
					// "a.mp3" open "audio/a.mp3"; a null or empty folder opens the uri as is. An
					// open failure still shows the dialog, with empty info.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoHandler);
						trackInfoTask = task;
						try {
							String url = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							String audiofile = (audioFolder == null) || "".equals(audioFolder) ? url : audioFolder + "/" + url;
							AssetFileDescriptor[] afdParams = new AssetFileDescriptor[]{getAssets().openFd(audiofile)};
							task.execute(afdParams);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show the dialog without extra info
										StreamInfo finalResult = StreamInfo.empty();
										showTrackInfo(audioItem, finalResult);
									}
								});
							}
						}
					} else {
						// Any other item is fetched remotely by its uri.
						RemoteInfoTask task = new RemoteInfoTask(infoHandler);
						trackInfoTask = task;
						String[] params = new String[]{audioItem.uri};
						task.execute(params);
					}
				}
			} else {
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 come from setSystemSoundWithPermission; an empty grantResults array
		// means the request was cancelled and nothing is set. The pending fields are cleared for
		// every code, including those passed to super.
		switch (requestCode) {
			// If request is cancelled, the result arrays are empty.
			case 1:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(ringtoneTrack_, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(ringtoneTrack_, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(ringtoneTrack_, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		ringtoneType_ = -1;
		ringtoneTrack_ = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked: a playlist in EXPANDED status is expanded again
		// (and returns early), while a SAVED one is reloaded with a one-day max age.
		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio195576_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining this instance.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save your state before the system destroys this instance of the
	 * activity to save space.
	 *
	 * @param savedInstanceState The pending state information for restoring at a later time
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Related to attempts to re-get info
		if(pendingTrackInfoItem != null) {
			// We were getting track info. Save this so we can start again.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save track info if we are showing it
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null)) {
			View scrollFrame = trackInfoView.findViewById(R.id.scrollview);
			if(scrollFrame != null) {
				// The live scroll offset is read only while the dialog is showing; otherwise the
				// last stored value is written.
				trackInfoScrollY = scrollFrame.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed each start so a preference changed elsewhere takes effect.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with a START action unless a bind is already done or in flight; onServiceConnected
		// completes the setup.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playbackIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			playbackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls them after
		// unregistering, so repeated starts never register twice.
		if(audioServiceReceiver == null) {
			// Create an IntentFilter to use with our receiver
			IntentFilter audioServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if(ringtoneReceiver == null) {
			// Create an IntentFilter to use with our receiver
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			// Create an IntentFilter to use with our receiver
			IntentFilter managerFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		// audioService may still hold the reference from before onStop, since only onDestroy
		// clears it, so the controls can be synced before the new connection arrives.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Some cleanup...

		if(playlistExpandable) {
			if(!Radio195576_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Clean up our receivers
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressTicker);
		}

		// Cached views are dropped so they are looked up again; a null trackTitleView also makes
		// syncPlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if(blinker != null) {
			blinker.stop();
			if(currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Collapses the refresh progress; a later start shows it again only if the manager is
		// still expanding.
		hideRefreshAction();
	}

	/**
	 * Called when colors have been chosen
	 * @param color the swatch tint
	 * @param text the text tint
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int text) {
		// -1 means no swatch color, so only the text color is applied.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the content view to our main view.
	 */
	@Override
	protected void setContentView() {

		// Set content view to main view that shows other views...
		setContentView(R.layout.audio_main);

	}

	/**
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an
		 * Intent broadcast.
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The LOADED and EXPANDED branches both adopt the manager's playlist, reconcile it
			// with the service and redraw; LOADED restores the saved repeat mode and re-saves,
			// while EXPANDED resets repeat to OFF and hides the refresh progress.
			String action = intent.getAction();

			if("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the screen's playlist is replaced: true when the service has no
				// playlist or already holds the current one.
				boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// An unknown stored name makes valueOf throw; with no stored name, repeat is OFF.
				Playlist.RepeatMode currentRepeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

				Playlist spManagerPlaylist = Radio195576_PlaylistManager.getCurrentPlaylist();
				if(spManagerPlaylist != null) {
					// Update UI with loaded tracks
					playlist = spManagerPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// The service's current index is carried into the new playlist before the view
					// is refreshed, so the list highlights the right row.
					updateAudioSvcPlaylist();

					refreshPlaylistView();
					savePlaylist();

					if(autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isDownloadEnabled();
					isProgressVisible();
					syncPlaybackUi();

					if(audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
					isCacheEnabled();
				}
			} else if("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

				Playlist spManagerPlaylist = Radio195576_PlaylistManager.getCurrentPlaylist();
				if(spManagerPlaylist != null) {
					// Update UI with loaded tracks
					playlist = spManagerPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					updateAudioSvcPlaylist();

					refreshPlaylistView();

					if(autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

				hideRefreshAction();
			} else if("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if("com.renbelix.narodnamuzika.Radio195576.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only a failed expansion needs UI work, namely hiding the refresh progress; a
				// status name unknown to PlaylistStatus makes valueOf throw.
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							// do nothing
							break;
					}
				}
			}
		}
	}

	/**
	 * If the service holds a different playlist, it is left alone. If it holds an equal but
	 * separate object, its current track is located in the new playlist by item and then by uri,
	 * and that index is copied across. The service's playback state is then copied and the new
	 * playlist handed over; with no service playlist, it is handed over directly.
	 */
	private void updateAudioSvcPlaylist() {
		Playlist target = playlist;
		if((audioService != null) && (target != null)) {
			Playlist onext = audioService.getPlaylist();
			if(onext != null) {
				Playlist.prepare();
				if(!onext.isIdentical((Object) playlist)) {
					if(!onext.isSamePlaylist(target)) {
						// Different tracks, leave the service alone
						return;
					}
					int currentIndex = onext.getCurrentIndex(); // What is running in the svc
					// Searches again when the service's index is -1 or no longer points at the
					// item it is playing. Example: the service says 3 but its current item sits at
					// 5 in the new list, so indexOf returns 5.
					if((currentIndex == -1) || (! AudioItem.areSame(onext.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem track = audioService.getCurrentItem();
						if(track != null) {
							currentIndex = target.indexOf(track);
							if(currentIndex == -1) {
								// Compare by path instead
								currentIndex = target.indexOfUri(track.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found (-1) leaves the target's own current index unchanged.
					if(target.isValidIndex(currentIndex)) {
						target.setCurrentIndex(currentIndex);
					}
				}
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the results of set ringtone operations.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver	{

		/**
		 * This method is called when the BroadcastReceiver is receiving an
		 * Intent broadcast.
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if(!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives broadcasts from the audio service to update our UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handle intents, specifically for updating our UI.
		 * @param context the context
		 * @param intent the intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts are ignored unless the service is playing this playlist, which also
			// covers an unbound service.
			String action = intent.getAction();

			if(!isPlayingThisPlaylist()) {
				// Not doing anything worth mentioning so we ignore it.
				return;
			}

			if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state) {
					case Stopped:
						// Stopped resets the seek bar, time and buttons, stops blinking with the
						// time left visible, and clears the title unless it already shows
						// no_track.
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
							// Clear the status text since we want a "pure" title display
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing resyncs, which also restarts the one-second progress ticker.
						isDownloadEnabled();
						isProgressVisible();
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused starts blinking the elapsed time; the stop paths elsewhere
						// restore its visibility.
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start(); // View is still visible
						}
						break;

					case Preparing:
						// Preparing shows the new track's title and pause button while the
						// position starts again from zero.
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0); // Just built it so no current position
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// Every state change redraws the list so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged(); // Tells it to ask for size and refresh
				}
			} else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek bar is looked up only in the Stopped case, so it may still be null
				// here; the elapsed time is updated regardless.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentString);
				} else {
					isProgressVisible();
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					String currentString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentString);
				}

			} else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();

				// An empty text becomes no_track. While stopped, a real title is cleared to ""
				// unless the status already reads no_track. Example: stopped with status "Song"
				// and new text "Next" gives an empty title.
				String currentTrackName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if((currentTrackName == null) || (currentTrackName.length() == 0)) {
					currentTrackName = getString(R.string.no_track);
				} else {
					if(audioService != null) {
						if(audioService.getState() == AudioService.PlaybackState.Stopped) {
							if((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
								// Clear the status text since we want a "pure" title display
								currentTrackName = "";
							}
						}
					}
				}

				setTrackTitle(currentTrackName);
			} else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line.
				String errorText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if(errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Reads the position on each run and reposts itself every 1000 ms while playing, on the seek
	 * bar when there is one and otherwise on the time view; the chain ends once the service stops
	 * playing.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentString = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentString);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Update current time every second while playing
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					isProgressVisible();
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1) {
						String currentString = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentString);
					} else {
						setCurrentTimeText("0:00");
					}
					// Update current time every second while playing
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Syncs the controls, restarts blinking when paused, then reconciles playlists: a
		// non-empty service playlist equal to ours replaces ours so both share one object, and
		// otherwise ours is pushed to the service. Any pending autoplay is then started, this time
		// without the idle check that refreshPlaylistView applies.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder audioBinder) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) audioBinder).serviceRef.get();
			serviceBound = true;

			isProgressVisible();
			syncPlaybackUi();

			if(audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if(playlist != null) {
				if(audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
						if (playlist.isSamePlaylist(svcPlaylist)) {
							// Update our list with their list
							playlist = svcPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(isCacheEnabled());
							isCacheEnabled();

							// Update display
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svcPlaylist);
							}
						}
					} else {
						// Update playback service's list with our list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
					}
					isCacheEnabled();

					if(autoPlayTrack >= 0) {
						// Start playing the track indicated after loading or expanding.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if(autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the cache service interface of the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder cacheBinder) {
			// Switches the cache service to the shared audio_cache.dat, then gives it this
			// screen's own cache file name to merge and delete.
			audioCacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(cacheFile);
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Clears the bound flag so the next onStart binds again.
			cacheServiceBound = false;
			pendingCallback = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible while paused; the stop paths
	 * force it back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() 		{
			if(currentTimeView != null) {
				currentTimeView.setVisibility((labelBlinkOn ? View.VISIBLE : View.INVISIBLE));
				labelBlinkOn = ! labelBlinkOn;
			}
		}
	});
	private boolean labelBlinkOn = false;

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackItem) {
		// Entries use the action code as the group id and the track index as the item id, which
		// onContextItemSelected decodes; invalid indexes get no entries at all. Track info is
		// offered only for a real item, and the ringtone entry also requires a phone.
		if((playlist != null) && playlist.isValidIndex(trackItem)) {
			AudioItem audioItem = playlist.getItem(trackItem);

			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackItem, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed && hasPhoneService()) {
				menu.add(1, trackItem, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed) {
				menu.add(2, trackItem, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed) {
				menu.add(3, trackItem, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed) {
				menu.add(4, trackItem, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195576_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks through the shared static helper whether a parent screen can be reached.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
