/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * AudioCacheService tracks per-track cache state. The playlist is either built at once from
 * resource arrays or requested from Radio195614_PlaylistManager, which loads the saved JSON or
 * expands it from resources. That service answers with local broadcasts, and
 * PlaylistManagerReceiver installs the returned list, carries over the service's current track,
 * redraws the rows and may autoplay. onStart binds both services and registers three receivers,
 * and onStop saves the list, unbinds and unregisters, so the two must stay paired. The context
 * menu starts a track-info fetch shown in managed dialogs 3 and 2, a permission-gated ringtone,
 * notification or alarm request held in pendingPermissionCode and pendingTrackIndex, or a share.
 * Shuffle and repeat modes are kept in a shared preferences file and pushed to both the local and
 * the service playlist.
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

public class Radio195614 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	// Package visible
	int stationIndex = -1;

	// Private - static
	private static boolean reportEvents = true;
	/**
	 * One static checker shared by every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Non-static - general
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, stored even when no title view exists yet, saved as
	 * "StatusText" so the title survives recreation, and compared with the no_track string by the
	 * receivers before blanking the title.
	 */
	private String statusText;
	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Colour for the play, pause and stop icons and the title and time text; applyToolbarColors
	 * overwrites it from the toolbar theme or the swatch text colour.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the playlist goes through Radio195614_PlaylistManager (load, expand, save) rather
	 * than being built directly from resources; it decides whether onRestart reloads and onStop
	 * saves, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Phase of the blink effect; the blinker runnable flips it after each visibility change of the
	 * time view.
	 */
	private boolean blinkVisible = false;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * From Marshmallow on, changing system sound settings needs a grant the user gives in the
	 * system Settings screen, which Settings.System.canWrite reports; older versions have no such
	 * grant, so they pass. onContextItemSelected uses this to choose between asking for storage
	 * permission directly and sending the user to Settings first.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // M
			return Settings.System.canWrite(this);
		return true; // Pre-Marshmallow
	}

	/**
	 * Turns the ringtone type codes used by setRingtone (1 ringtone, 2 notification sound, 4 alarm
	 * sound) into a label for toasts; any other value throws IllegalArgumentException, so callers
	 * must pass only these three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case 1: return getString(R.string.ringtone);
			case 2: return getString(R.string.notification_sound);
			case 4: return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Counts the device as having telephony unless TelephonyManager exists and reports
	 * PHONE_TYPE_NONE; a missing manager is treated as a phone. The ringtone menu entry and
	 * ringtone type 1 both depend on this.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Second step of a ringtone request: makes sure external storage write permission is granted,
	 * then maps the request code (menu group 1, 2 or 3) to ringtone type 1, 2 or 4 and calls
	 * setRingtone. When permission is missing it asks for it and returns, and the work is finished
	 * later by onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int itemId) {
		// Stored before any branch because the dialog callbacks, onRequestPermissionsResult and
		// onActivityResult read these fields, not the parameters.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override // DialogInterface.OnClickListener
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Requests with the pending code, so the answer arrives in
										// onRequestPermissionsResult under the same code 1 to 3
										// that selects the ringtone type there.
										ActivityCompat.requestPermissions(Radio195614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button and any other button drop the
										// pending request, just as cancelling does.
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override // DialogInterface.OnCancelListener
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Nothing more happens here; the system permission prompt answers through
			// onRequestPermissionsResult, which calls setRingtone with pendingTrackIndex.
			return;
		}
		// Permission is already held, so the request runs now; for example, code 3 from the alarm
		// menu entry becomes setRingtone(itemId, 4). Any other code sets nothing but still clears
		// the pending pair.
		switch (requestCode) {
			case 1:
				setRingtone(itemId, 1);
				break;
			case 2:
				setRingtone(itemId, 2);
				break;
			case 3:
				setRingtone(itemId, 4);
				break;
		}
		// Cleared so that a later return from the Settings screen (code 50) cannot run the same
		// request twice.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step of a ringtone request when the app may not change system settings: stores the
	 * request, explains why, and on OK opens the system write-settings screen for this package
	 * with result code 50. onActivityResult then checks canWriteSettings again and, if the grant
	 * was given, continues with setRingtoneWithPermission.
	 */
	private void requestSettingsPermission(int permissionRequest, int itemId) {
		pendingPermissionCode = permissionRequest;
		pendingTrackIndex = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override // DialogInterface.OnClickListener
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Cannot ask for this permission like other permissions.
								// User has to flip a switch.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The screen is opened for this app's own package, so the user
								// sees only this app's switch.
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								// Result code 50 is the one onActivityResult treats as the return
								// from this screen.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override // DialogInterface.OnCancelListener
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; back
	 * or a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * and holds an item, the item is not a live stream, and for type 1 that the device has
	 * telephony; the first failed check shows a toast and stops. On success the work goes to
	 * SetRingtoneService with the item, the playlist folder and the type, and its answer arrives
	 * as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int id, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index leaves item null, which leads to the could-not-get-item toast
				// rather than an exception.
				if (playlist.isValidIndex(id))
					item = playlist.getItem(id);
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams have no finite file, so they are refused for every ringtone
						// type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds share text from an item: title, then album, artist and year in parentheses when
	 * present, then the URI when it is shareable. For example title "Song", no album, artist
	 * "Ann", year "1999" gives "Song (Ann, 1999)", followed by a space and the URI if
	 * hasShareableUri is true. Without a title only the URI is used, and a null item gives empty
	 * text. The text is always passed through the listening_to format string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
				// The parentheses are added only when at least one of album, artist and year is
				// non-empty, and the parts are joined with ", " in that fixed order.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Keeps statusText current even before the view exists, finds the title view lazily and caches
	 * it. playTrack and onStop set the cache to null, and syncPlayerUi takes a null cache as the
	 * cue to write the service's now-playing text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Finds the current-time view lazily and caches it for the progress updates.
	 */
	private void setTimeText(String text) {
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; onPrepareDialog uses it to
	 * decide whether a live stream's info is fetched or only the item's own text is shown.
	 */
	private boolean isNewTrackHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Final step of a track-info fetch, called by the fetch task's listener. It first clears the
	 * task and pendingItem so that onSaveInstanceState no longer records a fetch in progress. Then
	 * it posts the dialog work to the handler, which was created with the activity and runs on its
	 * thread; it removes the progress dialog 3, fills the trackInfo fields and shows dialog 2,
	 * whose onPrepareDialog reads those fields.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable trackInfoRunnable = new Runnable() {
				@Override // Runnable
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					// A result that is the very object returned by StreamInfo.empty() counts as no
					// info. Then only the item title is shown and the Shoutcast block is left
					// empty.
					if (info != null && info != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// When the stream reports a song, it goes under the item title after two
						// line separators; for example the item title "Radio One" and the song
						// "Tune" give "Radio One", a blank line, then "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
						// A non-zero status is shown as online and zero as offline, followed by
						// current and unique listeners, peak, maximum and bitrate, one per line.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// for every result that comes through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always starts the dialog scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			};
			handler.post(trackInfoRunnable);
		}
	}

	// Brings the cached state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are read; it has to be set before execute, because
		 * doInBackground reads its fields on the background thread.
		 */
		Radio195614 activity;

		@Override // AsyncTask
		protected Object doInBackground(Object[] params) {
			boolean modified = false;
			boolean isWifiConnected, isNetworkAvailable;
			String uri;
			AudioItem mediaItem, playingItem;
			boolean itemExists;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Fixed to true, so the existence checks below depend only on a non-empty cached
				// file name and the file being present on disk.
				isWifiConnected = true;
				// Decides whether QUEUED entries are handed back to the download queue.
				isNetworkAvailable = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist, isCurrent;

					// When the service plays another playlist, the empty item stands in for the
					// current one, and every state change tied to being current also requires
					// samePlaylist.
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						CacheItem.CacheState status;
						mediaItem = activity.playlist.getItem(i);
						if (mediaItem != null) {
							uri = mediaItem.uri;
							isCurrent = mediaItem.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag is kept only while the cached file exists.
								// Otherwise it is cleared. An entry left in
								// DOWNLOADED state without the flag is marked downloaded or reset
								// to NONE by the same test.
								if (item.downloaded) {
									itemExists = isWifiConnected && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
									if (!itemExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								} else {
									// Example: an entry in DOWNLOADED state without the flag whose
									// file is present gets the flag set; if the file is gone the
									// state goes back to NONE, and both cases count as a change.
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										itemExists = isWifiConnected && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
												(new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
										if (itemExists)
											activity.audioCacheService.setDownloaded(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										modified = true;
									}
								}
								status = item.state;
								// QUEUED entries are enqueued again only for downloadable,
								// non-live items; other entries that still show PLAYING or
								// STREAMING but are not the service's current item are set to
								// STOPPED.
								if (isNetworkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(mediaItem.uri);
								} else
									if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
							}
							// The service's current item mirrors the player: STREAMING while
							// playing a stream, PLAYING while playing otherwise, PAUSED when
							// paused; any other player state leaves the entry unchanged.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no audio service the playing states cannot be checked, so only the
					// downloaded flag and DOWNLOADED state are reconciled, with the same file test
					// as above.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						mediaItem = activity.playlist.getItem(i);
						if (mediaItem != null) {
							uri = mediaItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.downloaded) {
									itemExists = isWifiConnected && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
									if (!itemExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										itemExists = isWifiConnected && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
												(new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
										if (itemExists)
											activity.audioCacheService.setDownloaded(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(modified);
		}

		@Override // AsyncTask
		protected void onPostExecute(Object result) {
			Boolean b = (Boolean)result;
			if (!isCancelled()) {
				boolean modified = b.booleanValue();
				if (modified)
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
			}
		}

		@Override // AsyncTask
		protected void onCancelled() {
			return;
		}
	}

	/**
	 * The saved PLAYLIST_MODE preference wins; without one the mode comes from the local playlist,
	 * then the service, and finally SEQUENTIAL. The saved text is the enum's name(), so valueOf
	 * reads back exactly what setShuffleMode wrote; any other text would make valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is looked up by a fixed
	 * name, so any code in the app using the same name sees the same modes. It is separate from
	 * the activity's own getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object, persists it for getPlaylistMode, and shows the message if there is one;
	 * the options menu passes null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist apl = null;
		if (audioService != null)
			apl = audioService.getPlaylist();

		if (apl != null)
			apl.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getPlaylistMode call already sees the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through its setter and
	 * REPEAT_MODE is the key that PlaylistManagerReceiver reads when a saved list is loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reuses one Toast, so quick repeated taps on shuffle or repeat replace the text rather than
	 * queue several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Rebuilds the playlist from its asset path with the current shuffle mode and repeat OFF,
	 * publishes it with setCurrentPlaylist, then asks the manager service to EXPAND it from the
	 * track resource arrays and save it to Radio195614_playlist.json. The answer comes as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver hides the refresh progress
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195614_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195614/radio_playlist_586937_236164_195614";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		// Published before the service is started; PlaylistManagerReceiver reads the result back
		// through getCurrentPlaylist.
		Radio195614_PlaylistManager.setCurrentPlaylist(playlist);

		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195614_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195614_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195614_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195614_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195614_playlist.json");
		// The manager is asked to save after expanding, so the EXPANDED handler does not save
		// again.
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Puts the playlist into the RecyclerView, creating the adapter the first time and swapping
	 * its list after that, then scrolls to the position stored by savePlaylistPosition. Last, it
	 * handles a pending autoplay, either the launch track or track 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio195614.this, this, this, playlist, R.layout.audio_list_row_radio195614));
		} else {
			PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (plAdapter != null)
				plAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Position 0 is used when nothing was saved yet.
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		if (playlist != null && audioService != null) {
			// Autoplay happens only when the service is stopped, or paused on a different
			// playlist; for example, with autoPlayTrack 2 and the service paused on this same list
			// nothing starts, yet the request is still cleared so it is not tried again.
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or (paused and on another
				// playlist)".
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the manager to read Radio195614_playlist.json if it is no older than maxAge
	 * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.LOAD", null, this, Radio195614_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195614_playlist.json");
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	// Plays the track at the given index of the playlist
	private void playTrack(int index) {
		// The local index moves even when the service is missing and nothing is played.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// recyclerView is set in onCreate; a position with no adapter item, or no service, stops
		// here.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			// The service gets this playlist and the track index; the play request itself goes
			// through startService so the service keeps running after unbinding.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so syncPlayerUi looks the view up again and writes the new now-playing text.
			titleView = null;
			// After a disconnect the old service reference may still be set while unbound, so the
			// activity binds again; onServiceConnected then syncs the UI, so the method returns
			// here.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayerUi();
		}
	}

	// PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int itemID) {
		// Negative ids, such as RecyclerView.NO_POSITION, are ignored.
		if (itemID < 0)
			return;

		playTrack(itemID);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ContextMenuListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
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

	/**
	 * Returns "radio_event".
	 */
	private static String buildEventName() {
		String name = "Radio".toLowerCase();
		name += "_event";
		return name;
	}

	/**
	 * Publishes the current playlist through setCurrentPlaylist and asks the manager to save it
	 * under the same file name that loadPlaylist reads; the PLAYLIST_SAVED answer needs no action.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.SAVE", null, this, Radio195614_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195614_playlist.json");
		Radio195614_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (such as an empty list) stored as 0,
	 * together with the playback state name and the current index, in the activity's own
	 * preferences; refreshPlaylistView reads listIndex back. It is called from onPause and before
	 * a refresh.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * playing; most playback UI updates and the audio receiver require it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu; until then the request is remembered
	 * in progressWhenReady, which that method applies and which is also saved across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * The remembered request is always cleared, so a later menu rebuild does not show progress
	 * again.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Brings the title, time and play/pause buttons in line with the service, but only when it
	 * holds this playlist. A position of -1 shows as "0:00". While playing it restarts the
	 * once-a-second progressRunnable; removing it first keeps a second call from starting a
	 * parallel chain of updates.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String formattedPosition = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(formattedPosition);
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			} else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Passes the service playlist's playback state on to the given playlist and hands it to the service
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Carries the service's state into a newly loaded or expanded playlist before handing it
		// to the service. When the service's list is the same playlist but not an identical
		// object, the current index is copied over: the old index is used if it still points at
		// the service's current item, otherwise the item is looked up in the new list, first as an
		// item and then by URI. For example, if the current track moved from position 5 to 2, the
		// new list gets index 2.
		if (audioService != null && newPlaylist != null) {
			Playlist apl = audioService.getPlaylist();
			if (apl != null) {
				Playlist.prepare();
				if (!apl.isIdentical(playlist)) {
					// A service playing another playlist is left untouched; the method returns
					// before setPlaylist.
					if (!apl.isSamePlaylist(newPlaylist))
						return;
					int id = apl.getCurrentIndex();
					if (id == -1 || !AudioItem.areSame(apl.getItem(id), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							id = newPlaylist.indexOf(item);
							if (id == -1)
								id = newPlaylist.indexOfUri(item.uri);
						} else
							id = -1;
					}
					// An index not found in the new list (-1) leaves its current index as it was.
					if (newPlaylist.isValidIndex(id))
						newPlaylist.setCurrentIndex(id);
				}
				// Playback state is copied even when the two lists are identical, and a service
				// with no playlist still receives the new one below.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A colour of -1 means none was given: the text colour of the toolbar theme is used, and if
	 * the theme attribute is missing the previous accentColor stays. tintColor starts as the
	 * accent and is replaced by the theme's accent colour when a toolbar theme exists.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = color;
			}
		} else
			accentColor = color;
		tintColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

		ImageView playView = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and alpha but replaces its colour with the accent.
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		// Local lookups shadow the cached title and time fields, so those caches are not filled
		// here.
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(accentColor);
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	// View.OnClickListener
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Decided by getPlaylistMode, so the saved preference counts over the playlist's
				// own field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the current
				// mode counts as OFF, so the first tap turns on ONE_TRACK.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	} // View.OnClickListener

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ---------- Dialogs ----------
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		LayoutInflater factory;
		switch (id) {
			case 2: // Track info
				factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.audio_track_info, null);
				// Kept because onPrepareDialog fills this view and onSaveInstanceState reads its
				// scroll position.
				trackInfoView = view;
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(view);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override // DialogInterface.OnClickListener
					public void onClick(DialogInterface dialogInterface, int i) {
						// Closing the dialog either way clears the flag, so a recreated activity
						// does not show it again.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() { // DialogInterface.OnCancelListener
					@Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
				});
				dialog = builder.create();
				break;
			case 3: // Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override // DialogInterface.OnCancelListener
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							// Cancelling the progress dialog stops the fetch and forgets the item;
							// removeDialog discards the dialog so the next showDialog(3) builds
							// and prepares a fresh one.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String text;
		TextView titleTextView;
		View artistHeadingView;
		View artistLineView;
		TextView artistTextView;
		View albumHeadingView;
		View albumLineView;
		TextView albumTextView;
		View yearHeadingView;
		View yearLineView;
		TextView yearTextView;
		View shoutcastHeadingView;
		View shoutcastSeparatorView;
		TextView shoutcastTextView;
		View descriptionHeadingView;
		View descriptionLineView;
		TextView descriptionTextView;

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or missing title falls back to the track_has_no_title text.
						text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(text);
					}

					artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					artistLineView = trackInfoView.findViewById(R.id.artist_line);
					artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					albumLineView = trackInfoView.findViewById(R.id.album_line);
					albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					yearLineView = trackInfoView.findViewById(R.id.year_line);
					yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);

					}
					shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastSeparatorView != null)
							shoutcastSeparatorView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastSeparatorView != null)
							shoutcastSeparatorView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Restore scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override // Runnable
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Set by the track-info menu entry, or restored from instance state when the activity
			// was recreated during a fetch.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String newHtml = item.uri;
					// A live stream is asked for its stream info only when isNewTrackHtml allows
					// it; otherwise the item is shown at once with StreamInfo.empty(), so the
					// Shoutcast section stays hidden.
					if (isNewTrackHtml(newHtml)) {
						pendingItem = item;
						final TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
							@Override // TrackInfoTask.Listener
							public void onTrackInfo(final StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{newHtml});
					} else
						showTrackInfo(item, StreamInfo.empty());
				} else {
					pendingItem = item;
					final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						@Override // TrackInfoTask.Listener
						public void onTrackInfo(final StreamInfo info) {
							Radio195614.this.showTrackInfo(item, info);
						}
					};
					// Bundled tracks are read from the app's assets and all other non-live tracks
					// through RemoteInfoTask with their URI.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder prefixes the asset path; for example folder
							// "music" and URI "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							// An asset that cannot be opened ends the fetch: task and item are
							// cleared and the progress dialog is removed in a posted runnable,
							// which runs after showDialog has finished.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override // Runnable
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed again right after it
				// appears.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override // Runnable
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	} // Dialogs

	@Override // AndromoActivity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: // Write settings
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195614_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it with another
			// one.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// All three buttons send their clicks to onClick, which tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that item changes do not change its own size, so it can skip a full
		// relayout on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean isGettingTrackInfo;
		// The keys match those written in onSaveInstanceState; a non-null "GettingTrackInfo" item
		// means a fetch was running when the activity was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = pendingItem != null;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			isGettingTrackInfo = false;

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not autoplay
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// True when a load or expand from an earlier instance is still running; no new request is
		// made then, and the broadcast reaches the receiver registered in onStart.
		boolean isLoading = Radio195614_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195614_track_types, R.array.Radio195614_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A track-info dialog that is showing or being fetched forces a max age of 0;
				// otherwise a saved list up to a day old is accepted.
				long maxAge = showingTrackInfo || isGettingTrackInfo ? 0 : 86400000; // Millisecs in one day
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with no file and no manager service involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195614/radio_playlist_586937_236164_195614";
				expander = expander.withResources(this, R.array.Radio195614_track_files, R.array.Radio195614_track_titles,
						R.array.Radio195614_track_descriptions, R.array.Radio195614_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else { // reconnected to PlaylistManager
			// On a fresh start the flags are worked out here; after recreation they came from the
			// saved state.
			if (savedInstanceState == null) { // fresh start
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195614_track_types, R.array.Radio195614_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already running gets its progress indicator back.
			if (Radio195614_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 uses the theme colours until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinker != null)
			blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				// This entry only ever shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist(); // also saves playlist
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String shareTrackDesc = "";
				// Share prefers the service's now-playing text unless it is the no_track text,
				// plus the current item's shareable URI; otherwise it describes the playlist's
				// current item. Empty text falls back to listening to the station name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track)))
							shareTrackDesc = getString(R.string.listening_to, title);
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasShareableUri()) {
						if (shareTrackDesc.length() > 0)
							shareTrackDesc += " ";
						shareTrackDesc += serviceItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						shareTrackDesc = buildTrackDescription(playlist.getCurrentItem());
				}
				String shareText = shareTrackDesc.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareTrackDesc;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items go to the base class, and its false is returned unchanged.
		if (!handled)
			if (!super.onOptionsItemSelected(item))
				return false;
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195614_activity_title);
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
		// The parent activities come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() { return; }

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195614_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerSource = PodcastPreferences.getPlayerType(this);

		// bindPending stops a second bind between bindService and onServiceConnected.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// The service reference from an earlier connection is kept across onStop, so after a
		// restart the UI can sync before the new connection arrives; on a first start audioService
		// is still null and this does nothing.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio195614_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (timeView != null)
			timeView.removeCallbacks(progressRunnable);
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 1);
			} break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				} // If request is cancelled, the result arrays are empty.
			} break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				} // If request is cancelled, the result arrays are empty.
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		boolean done = false;
		switch (groupId) {
			case 6: // Track info
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(itemId);
					if (mediaItem != null) {
						mediaItem.type.isLiveStream();
						// Dialog 3 is shown with this item pending, and its onPrepareDialog starts
						// the fetch.
						pendingItem = mediaItem;
						showDialog(3);
					}
				}
				break;
			case 1: // Ringtone; getItemId() = index in playlist
				if (ringtoneAllowed) {
					// The system-settings grant is checked first; the storage permission is
					// checked inside setRingtoneWithPermission.
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestSettingsPermission(1, itemId);
				}
				break;
			case 2: // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestSettingsPermission(2, itemId);
				}
				break;
			case 3: // Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestSettingsPermission(3, itemId);
				}
				break;
			case 4: // Share
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(itemId);
						if (mediaItem != null) {
							String shareTrackDesc = buildTrackDescription(mediaItem);
							// Same fallback as the options-menu share: empty text becomes
							// listening to the station name.
							String shareText = shareTrackDesc.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareTrackDesc;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			// Downloads the track and plays it when done: a PLAY intent for AudioService with
			// track index, playlist id, manager prefix and title is wrapped in a PendingIntent,
			// together with a PendingIntent that reloads the playlist file. The cache service
			// receives it as the autoplay intent, directly when bound or through a DOWNLOAD intent
			// otherwise.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(itemId);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
						PendingIntent notificationIntent;
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and replace each other.
						int pendingIntentId = IdGenerator.next();
						Playlist pl = playlist;
						String mediaTitle = mediaItem.title;

						Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (pl != null)
							intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", pl.id);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195614_PlaylistManager.getPrefix());
						if (mediaTitle != null && !mediaTitle.isEmpty())
							intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", mediaTitle);
						Intent loadIntent = Radio195614_PlaylistManager.createLoadIntent(this, "Radio195614_playlist.json");
						PendingIntent load = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", load);
						notificationIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

						if (notificationIntent != null) {
							if (audioCacheService != null)
								audioCacheService.download(mediaItem.uri, false, true, notificationIntent);
							else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", mediaItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", notificationIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							String infoText = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, infoText, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download only for downloadable, non-live items, directly when the cache
			// service is bound and through a DOWNLOAD intent without autoplay otherwise.
			case 12: // Queue download
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(itemId);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(mediaItem.uri);
						} else {
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", mediaItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem mediaItem = playlist.getItem(itemId);
					if (mediaItem != null)
						audioCacheService.cancelDownload(mediaItem.uri);
				}
				break;
			case 14: // Play
			case 15:
				playTrack(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the item is
			// playable.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = isActivePlaylist && playlist.isPlayable(itemId);
					if (isActivePlaylist && playable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = isActivePlaylist && playlist.isPlayable(itemId);
					if (isActivePlaylist && playable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restart stops playback when the item belongs to the service's playlist and resets
			// its saved progress to 0; otherwise it only resets the progress. Rows redraw only
			// when something was done.
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = isActivePlaylist && playlist.isPlayable(itemId);
					if (isActivePlaylist && playable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						done = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							done = true;
						}
					}
					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file directly when the cache service is bound, or through a
			// DELETE intent otherwise.
			case 19: // Delete download
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(itemId);
					if (mediaItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(mediaItem.uri);
						} else {
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", mediaItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		} // switch (groupId)
		return true;
	} // onContextItemSelected

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Non-static - general
	private final Handler handler = new Handler();
	private CacheLoader playbackTicker;
	private TextView timeView;
	/**
	 * Track index from the launch extra "AutoPlayTrack"; -1 means none. onServiceConnected and
	 * refreshPlaylistView consume it and reset it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played by the first of onServiceConnected or refreshPlaylistView that
	 * finds both playlist and service.
	 */
	private boolean autoPlayPending;
	private ImageButton playButton, pauseButton, stopButton;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;

	private Playlist playlist;
	/**
	 * Position and request code of a ringtone request, carried across the permission dialogs and
	 * the Settings screen; -1 means none pending, and every completion or cancel sets both back to
	 * -1.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionCode = -1;
	/**
	 * These allow flags decide which context menu entries appear and whether their actions run.
	 */
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private PlayerType playerSource = PlayerType.STREAM;
	private boolean shareAllowed = true;
	/**
	 * Whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Each run flips the time view's visibility: starting with blinkVisible false, the first run
	 * hides the view and the second shows it again. It is started for Preparing, Stopped and
	 * Playing and stopped on Paused and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override // Runnable
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * serviceBound is true between onServiceConnected and unbinding or disconnection; bindPending
	 * covers the gap after bindService and is cleared in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Looked up only when a Stopped broadcast arrives and cleared in onStop; while null, progress
	 * goes only to the time text.
	 */
	private SeekBar seekBar;
	private boolean shareMenuVisible = true;

	// Updates the seek bar and time text once a second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override // Runnable
		public void run() {
			// With a seek bar the chain posts itself on the seek bar, otherwise on the time view;
			// either way it goes on only while the service reports playing, so a pause ends it. A
			// position of -1 shows as "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
					return;
				}
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	// Services
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = ((ServiceBinder)binder);
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.stop();
			}
			if (playlist != null && audioService != null) {
				Playlist plCopy = audioService.getPlaylist();
				if (plCopy == null || plCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(plCopy)) {
					playlist = plCopy;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(plCopy);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = ((ServiceBinder)binder);
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195614_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playbackTicker = null;
		}
	};

	/**
	 * Text shown by the track-info dialog, filled by showTrackInfo and saved and restored with the
	 * instance state; empty values hide their section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description, saved while the dialog is showing and reapplied
	 * by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoYear;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched: set by the track-info menu entry and cleared by
	 * showTrackInfo, a failed asset open, cancelling, or onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewTrackHtml and saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	private TextView titleView;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				final String sPlaybackState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(sPlaybackState)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.start();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeView != null) {
							blinker.start();
							timeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.start();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				String text;
				if (seekBar != null) {
					// The seek position is shown as formatted time, and on the seek bar when one
					// has been found.
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					text = TimeFormatter.format(progress);
					setTimeText(text);
				} else {
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					text = TimeFormatter.format(progress);
					setTimeText(text);
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped a real text is
				// blanked unless the title already shows no_track; for example, with the service
				// stopped and the title showing a track name, "Song" arrives and the title becomes
				// empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				; // No action
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title line.
				final String errMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errMessage != null) {
					setTrackTitle(errMessage);
				}
			}
		} // onReceive
	} // class AudioServiceReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.ShuffleMode shuffle;
				Playlist pl;
				// Worked out before the playlist field is replaced: true when the service has no
				// list or holds the same playlist as the old one.
				boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				SharedPreferences prefs = getPrefs();
				String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode playbackRepeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				shuffle = getPlaylistMode();
				pl = Radio195614_PlaylistManager.getCurrentPlaylist();
				// Repeat is taken from the saved mode and shuffle reapplied on every loaded list.
				// The list is then saved again.
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = playbackRepeat;
					playlist.shuffleMode = shuffle;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.stop();
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built again from resources.
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED installs the rebuilt list with repeat OFF rather than the saved mode
				// and does not save again, since saving was requested with the expand; the refresh
				// progress is hidden even when no list came back.
				Playlist.RepeatMode preserveRepeat;
				Playlist.ShuffleMode shuffle;
				boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist pl;

				preserveRepeat = Playlist.RepeatMode.OFF;
				shuffle = getPlaylistMode();
				pl = Radio195614_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = preserveRepeat;
					playlist.shuffleMode = shuffle;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				; // No action
			} else if ("com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only expand errors hide the refresh progress; save and load errors are ignored.
				// The status text must be the exact name of a PlaylistStatus constant for valueOf.
				String extra = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					} // switch(status)
				}
			}
		} // onReceive
	} // class PlaylistManagerReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				; // No action
			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				; // No action
			}
		}
	} // class SetRingtoneReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shows the pause button only when playing and the service holds this playlist, and the play
	 * button in every other case, so exactly one of the two is visible; for example, a service
	 * playing another playlist leaves play visible here.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean useControls = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (useControls)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!useControls)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}
}
