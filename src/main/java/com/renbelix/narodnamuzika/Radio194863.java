/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService. List taps, transport buttons and context-menu choices become intents started on
 * the service, and LocalBroadcastManager receivers feed state, position and now-playing text back
 * into the title, time and button views. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved as a JSON file by Radio194863_PlaylistManager, which
 * reports back by broadcast. Service bindings and receivers are set up in onStart and released in
 * onStop. Ringtone, notification and alarm requests pass write-settings and storage permission
 * steps, carried across dialogs and callbacks by pendingRequestCode and pendingTrackIndex.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class Radio194863 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Track index requested through the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 * It is read only on a fresh start. Whichever of onServiceConnected and refreshPlaylistView
	 * first has both a playlist and a service consumes it and resets it to -1, so the track starts
	 * at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnStart;
	private Playlist playlist;
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starting value only; applyThemeColors overwrites it with its argument or with the toolbar
	 * theme's text color, and accentColor is derived from the result.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind a second time while a bind is still pending. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed = true;
  private boolean shareVisible = true;
	/**
	 * Created while the activity is being constructed, so its posts run on the main thread.
	 */
	private final Handler uiHandler = new Handler();
	private boolean titleBlinkOn;
	// Blinks the elapsed time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time view when titleBlinkOn is true and hides it otherwise, then
			// flips the flag, so the view alternates from tick to tick. Every caller that stops
			// the blinker also sets the view VISIBLE itself, because the last tick may have left
			// it hidden.
			if (timeCurrentView != null) {
				if (titleBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string when deciding whether to blank the title on stop.
	 */
	private String statusText;
  private boolean playlistExpandable;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 until onCreate replaces it with StationNames' default index. The share actions use it for
	 * their fallback text.
	 */
	int stationIndex = -1;
  /**
   * A single Toast is reused, so each new message replaces the text on the same toast instead of
   * creating another one.
   */
  private Toast toast = null;
	private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheLoader cacheBinding;
	private CacheSyncTask cacheTask;


	// local methods

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23. Below that there is no runtime check
		// for writing settings, so true is returned.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the request first so that onActivityResult, matched by request code 50, can resume it
	 * after the system settings screen closes. Because showConfirmDialog attaches one listener to
	 * both buttons, the switch on which tells them apart. Only the positive button opens the
	 * screen. The negative button or a cancel clears the pending pair, so a later result of 50
	 * finds nothing to resume.
	 */
	private void requestWriteSettings(final int requestType, final int trackIndex) {

		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Returns true when no TelephonyManager is available, so only a manager that reports
	 * PHONE_TYPE_NONE counts as "no phone". The ringtone menu entry and TYPE_RINGTONE requests
	 * depend on this.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@SuppressWarnings("deprecation")
	private void applyThemeColors(int textColor) {
		int toolbarTheme;
		if (textColor == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.textColor = textColor;
		}
		accentColor = this.textColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackAs(int position, int type) {
		AudioItem item = null;
		Intent intent;
		// The checks run in order and the first one that fails shows a toast and ends the call:
		// storage mounted, playlist present, index valid, item not a live stream, and for
		// ringtones a phone service. An invalid index leaves item null and produces the "could not
		// get selected item" toast. On success, SetRingtoneService receives the item, the playlist
		// folder and the type.
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setTrackAs are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case android.media.RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case android.media.RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is reached through the binder's serviceRef. The null checks
			// below allow for audioService still being null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A service that is already paused on this playlist restarts the blinking time
			// display, since no STATE_CHANGED broadcast will arrive for a state that is already
			// set.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist incoming = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours. A service holding
				// the same playlist passes its own instance back to the activity and the adapter,
				// so both sides share one object with one current index and state. A service
				// holding a different playlist is left alone.
				if (incoming == null || incoming.size() == 0) {
					audioService.setPlaylist(playlist);
					// The same player type value, 3, is written at every point where this activity
					// hands a playlist to the service.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(incoming)) {
						playlist = incoming;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(incoming);
						}
					}
				}

				// An explicit track wins over autoPlayOnStart. Both flags are cleared here so that
				// refreshPlaylistView, which checks the same flags, does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};


  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The shared cache file name is set before this activity's own cache file name is passed to
      // mergeAndDeleteCache.
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Radio194863_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  private void showToast(String text) {
    // Null or empty text shows nothing. Otherwise the reused toast, created on first use, is shown
    // with the new text.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when the view cannot be found yet, so the text still reaches
    // onSaveInstanceState. The view is looked up lazily because the controls come from a ViewStub.
    // playTrackAt and onStop set trackTitleView to null, and updateNowPlaying writes the title
    // only while it is null, which forces a fresh title after a track change.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Gets the mode to use when loading a new playlist.
   *
   * @return The ShuffleMode to use for playlists that will be loaded.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // Precedence: the saved PLAYLIST_MODE preference, then the current playlist's mode, then the
    // service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
    // valueOf throw IllegalArgumentException.
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    // The mode is written to the activity's playlist and to the service's playlist, which may be
    // the same object. It is also stored under PLAYLIST_MODE, which getPlaylistMode reads first.
    // commit writes synchronously. The menu entries pass null toast text, so they show nothing,
    // while the shuffle indicator passes text.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    // Same pattern as setPlaylistMode. The REPEAT_MODE preference stored here is read back when
    // PLAYLIST_LOADED arrives.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Resolves a cache record's file name through cacheService.getFilePath and checks that the file
   * exists. The result is false with no cache service or a null or empty name. CacheSyncTask calls
   * this from its background thread.
   */
  private boolean isCachedFile(String path) {
    boolean cached = false;
    if (cacheService != null && path != null) {
      if (path.length() > 0) {
        String filePath = cacheService.getFilePath(path);
        File file = new File(filePath);
        cached = file.exists();
      }
    }
    return cached;
  }

	/**
	 * Refreshes the seek bar and elapsed time once, then re-posts itself one second later for as
	 * long as the service reports playing, so the loop stops by itself on pause or stop. A
	 * position of -1 means none is available and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
					boolean playing = audioService.isPlaying();
					if (playing) {
						// The runnable is posted on the seek bar when one is known and on the time
						// view otherwise.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The view is looked up on first use because it lives in the inflated controls. Text is
	 * dropped while the view cannot be found.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	private void refreshPlaylist() {
		// The playlist skeleton (path, modes, owner) is published through setCurrentPlaylist
		// before the EXPAND service starts. The PLAYLIST_EXPANDED handler later reads the result
		// back through getCurrentPlaylist. The four resource array IDs name the tracks, and
		// SAVE_AFTER_EXPANDING asks for the result to be written to Radio194863_playlist.json.
		// Repeat mode is OFF here, unlike the saved mode applied on PLAYLIST_LOADED.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio194863_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194863/radio_playlist_586937_236164_194863";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio194863_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194863_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194863_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194863_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194863_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194863_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Either expands the refresh action now or defers the animation until the menu exists.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		// The adapter is created once and afterwards only receives the new playlist. The list
		// scrolls to the listIndex that savePlaybackState stored in this activity's own
		// preferences, which are separate from the getPrefs file.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194863);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		// Autoplay starts only when the service is stopped, or paused on a different playlist, so
		// a station already playing or paused here is not restarted. autoPlayTrack is cleared even
		// when playback was not started. autoPlayOnStart is cleared only on the two autoplay
		// branches.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayOnStart) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayOnStart = false;
	}

	private void playTrackAt(int i) {
		// The playlist's current index moves even when nothing can be played. The item is read
		// from the adapter, so refreshPlaylistView must have set one. With a null item or no
		// service nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(i) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", i);
			startService(intent);
      // Cleared so the next updateNowPlaying looks the view up again and writes the new track's
      // title.
      trackTitleView = null;
			// A service reference that is no longer bound, for example after
			// onServiceDisconnected, is bound again with the same play intent. The title then
			// refreshes from onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named file shared through a fixed name, unlike getPreferences, which is private to
		// this activity and holds only the list position and playback fields.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaybackState() {
		// Called from onPause and before a manual refresh. It stores the first fully visible row,
		// which refreshPlaylistView scrolls back to, together with the playlist's state name and
		// current index.
		if (layoutManager == null) {
			return;
		}
		int i = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION when no row is fully visible; 0 is stored instead, so the restore
		// scroll stays in range.
		if (i == RecyclerView.NO_POSITION) {
			i = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", i);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void updatePlayPauseButtons(boolean enabled) {
		// The pause button shows only when the caller reports playing and the service holds this
		// playlist; in every other case the play button shows. Exactly one of the two is visible.
		// For example, a service playing another activity's playlist leaves the play button
		// showing here.
		enabled = enabled && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped. The receivers and the button and prev/next logic all depend on this check.
		if (audioService == null || playlist == null) {
			return false;
		}
		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	private void startRefreshAnimation() {
		// Before onCreateOptionsMenu runs, refreshItem is null, so the request is kept in
		// startProgressWhenReady; onCreateOptionsMenu runs it, and onSaveInstanceState keeps it
		// across recreation.
		boolean bNeedAnimation = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			bNeedAnimation = false;
		}
		startProgressWhenReady = bNeedAnimation;
	}

	private void stopRefreshAnimation() {
		// Also clears any deferred start, so a menu created later does not begin animating.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The trackInfo fields hold the text of the track-info dialog (id 2) so it can be rebuilt
	 * after recreation. pendingItem and pendingTask describe a lookup in progress while the
	 * progress dialog (id 3) is up.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Read by isNewHtml. Saved and restored with the instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private int lastRotation = -1;
	/**
	 * A request code of 1 to 3 and a track index that wait for a permission answer. -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private boolean isNewHtml(String html) {
		// True for any non-null string that differs from lastBadHtml; null always gives false.
		// onPrepareDialog uses the result to choose between a live lookup and showing empty info
		// at once.
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// pendingTask and pendingItem are cleared first, so a state save from now on no longer
		// records a lookup in progress. The dialog work is posted to uiHandler, so it runs on the
		// main thread whichever thread delivers the result.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					setTrackInfoText(item, info);
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the views only while the flag is set. The scroll offset is reset to 0
					// for new content.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfoText(AudioItem item, StreamInfo info) {
		String s;
		// StreamInfo.empty() is compared by reference, so only that exact instance means "no
		// data". Artist, album and year are always emptied, so those rows stay hidden in the
		// dialog.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// With a song title the dialog title gets two line separators between the item title
			// and the song title. For example, item "Radio One" with song "Tune" gives "Radio
			// One", a blank line, then "Tune". The status line reads online when status is
			// non-zero.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			s = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			s += newline;
			s += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			s += newline;
			s += getString(R.string.metadata_peak_listeners, info.peakListeners);
			s += newline;
			s += getString(R.string.metadata_max_listeners, info.maxListeners);
			s += newline;
			s += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			s = "";
		}
		trackInfoShoutcast = s;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons, so callers switch on which. Back or a touch outside
		// reaches only the cancel listener.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void savePlaylist() {
		// The playlist is published through setCurrentPlaylist before the SAVE service starts. The
		// receiver registers PLAYLIST_SAVED but has no branch that acts on it.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.action.SAVE", null, this, Radio194863_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194863_playlist.json");
		Radio194863_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// restoreState passes 0 when a track-info dialog or lookup is being restored and 86400000
		// (24 hours) otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
		// which falls back to refreshPlaylist.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.action.LOAD", null, this, Radio194863_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194863_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private String buildListeningText(AudioItem item) {
		// Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)",
		// followed by a space and the URI when the URI is shareable. An empty title falls back to
		// the bare URI without the shareable check. The result is always wrapped in the
		// listening_to string, even when it is empty.
		String s = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", ";
							name += year;
						}
						if (hasArtist) {
							name += ", ";
							name += artist;
						}
					} else if (hasYear) {
						name += year;
						if (hasArtist) {
							name += ", ";
							name += artist;
						}
					} else if (hasArtist) {
						name += artist;
					}
					name += ")";
				}
				if (item.hasShareableUri()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				s = name;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * The pending values are stored first, so the rationale dialog and onRequestPermissionsResult
	 * can finish the request later. trackIndex carries the track position that setTrackAs takes as
	 * its first argument.
	 */
	private void saveRingtoneWithPermission(int requestType, int trackIndex) {

		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;

		// There are three paths. Without permission and with a rationale due, a confirm dialog's
		// OK requests it, using pendingRequestCode as the request code. Without permission
		// otherwise, it is requested directly. With permission, setTrackAs runs at once and the
		// pending pair is cleared. Request codes 1 to 3 match the groups in
		// onRequestPermissionsResult, which maps them back to ringtone types.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio194863.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (pendingRequestCode) {
				case 1:
					setTrackAs(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	private void updateNowPlaying() {
		// Does nothing unless the service holds this playlist. The title is written only while
		// trackTitleView is null, meaning not yet found or cleared by playTrackAt or onStop.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Any queued progressUpdater is removed before posting, so repeated calls
						// keep only one one-second loop pending on the time view.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		// needProgressDialog becomes true when a dialog was showing or a lookup was pending, and
		// it then makes loadPlaylist use a maximum age of 0.
		boolean needProgressDialog;
		if (savedInstanceState != null) {
			needProgressDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needProgressDialog = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needProgressDialog = false;
		}
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreated activity does not autoplay
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = false;
		// With the playlist manager idle, an expandable playlist is loaded from its JSON file and
		// a fixed one is built from the resource arrays and shown at once. While the manager is
		// busy, the activity waits for its broadcast, recomputes expandability only on a fresh
		// start, and restarts the refresh animation if an expansion is running.
		if (!Radio194863_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194863_track_types, R.array.Radio194863_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || needProgressDialog ? 0 : 86400000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194863/radio_playlist_586937_236164_194863";
				expander = expander.withResources(this, R.array.Radio194863_track_files, R.array.Radio194863_track_titles,
					R.array.Radio194863_track_descriptions, R.array.Radio194863_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194863_track_types, R.array.Radio194863_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio194863_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The controls stub is inflated before the buttons are looked up, and
		// the RecyclerView and its layout manager exist before restoreState, whose
		// refreshPlaylistView sets the adapter and scrolls.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194863_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		restoreState(savedInstanceState);
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int which) {
		Dialog dialog = null;
		ProgressDialog progressDialog;
		AlertDialog.Builder alertBuilder;
		switch (which) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				alertBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = alertBuilder.create();
				break;
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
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
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
		boolean res = super.onCreateOptionsMenu(mi, menu, false);
		return res;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194863_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an unfinished track lookup so it cannot report to a destroyed activity, and
		// drops the service reference.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

  @Override
  protected boolean isParentReachable() {
    return parentCheck.isReachable(this, "material");
  }

	/**
	 * Always yields "radio_event". The callers discard the result.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position on every pause so a recreated activity scrolls back to it.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// The title falls back to track_has_no_title. For each of artist, album, year,
				// stats and description, the heading, the divider line and the text are shown
				// together when the value is non-empty and all set to GONE otherwise.
				// setTrackInfoText always empties artist, album and year.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the scroll happens after the new text has been laid
								// out; scrolling earlier could be clamped to the old height.
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Starts the lookup for pendingItem. A live stream whose URI passes isNewHtml gets
				// a StreamInfoTask on that URI; any other live stream shows empty info at once. An
				// asset gets an AssetInfoTask on its file descriptor, and anything else gets a
				// RemoteInfoTask. Each result flows through showTrackInfo.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								public void onTrackInfo(StreamInfo info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoTask.Listener remoteInfoListener = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoListener);
							pendingTask = assetInfoTask;
							try {
								String name = item.uri;
								String subfolder = playlist != null ? playlist.folder : null;
								// An asset name is prefixed with the playlist folder when there is
								// one. For example, folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								if (subfolder != null && !"".equals(subfolder)) {
									name = subfolder + "/" + name;
								}
								AssetFileDescriptor afd = getAssets().openFd(name);
								assetInfoTask.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoListener);
							pendingTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, for example after a restore without a lookup, the
					// progress dialog is removed again.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match the ones read in restoreState. The scroll offset is taken from the live
		// dialog only while it is showing; otherwise it is not written and restoreState reads 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          // isPlayingPlaylist returned true, which guarantees audioService is non-null here.
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so the first press selects ONE_TRACK.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode)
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
      }
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onStart()
	{
		// The player type preference is refreshed on every start. The audio service is bound with
		// the START action unless a bind is already pending. The cache service is bound whenever
		// it is not bound. Each receiver is registered only while its field is null, and onStop
		// resets the fields, so there is never a double registration. The final updateNowPlaying
		// covers a service that is already connected.
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			localIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			localIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			localIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			localIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
			}
		}
    if (playlistReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    updateNowPlaying();
  }

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another activity's
	 * playback does not touch these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// stateName must be the name of a PlaybackState constant. Preparing shows the
				// pause button and resets the time. Stopped resets the time and shows play.
				// Playing refreshes now-playing. Paused shows play and starts the blinking.
				// Afterwards the list is redrawn so the rows reflect the new state.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
        switch (newState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (titleBlinker != null && timeCurrentView != null) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (titleBlinker != null && timeCurrentView != null) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // The no_track text is kept; any other title is blanked once playback stops.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            if (titleBlinker != null && timeCurrentView != null) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
        }
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, a non-empty text is replaced by "" unless
        // the title already shows no_track. For example, stopped with the title "Song A" and
        // incoming "Song B" leaves the title blank.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

  /**
   * Receives the playlist manager's results. LOADED installs the saved playlist, NOT_LOADED falls
   * back to expansion, EXPANDED installs the expansion result, and ERROR stops the refresh
   * animation only for expansion failures.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // send is computed before playlist is replaced, so the service gets the new list only if
        // it had none or held the old one.
        boolean send = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded playlist gets the saved repeat mode (OFF when none is saved) and the current
        // shuffle mode. It is then saved again.
        SharedPreferences prefs = getPrefs();
        String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException; with no stored value, OFF is used.
        Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode mode = getPlaylistMode();
        Playlist list = Radio194863_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is saved again, now carrying the repeat and shuffle modes applied
          // above.
          savePlaylist();
          if (send) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
      } else if ("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Mirrors the LOADED branch, except that repeat is forced OFF and no save follows here;
        // the EXPAND intent already requested SAVE_AFTER_EXPANDING.
        boolean send = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode mode = getPlaylistMode();
        Playlist list = Radio194863_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          if (send) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.renbelix.narodnamuzika.Radio194863.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // statusString must be a PlaylistStatus constant name. Loading and saving errors are
          // ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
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

	private void syncPlaylist(Playlist newPlaylist) {
		// Both callers assign newPlaylist to the playlist field first, so the isIdentical check
		// compares the service's list with the new one. When isIdentical reports false for the
		// same playlist, the current track is carried over. The service's index is used if its
		// item matches the service's current item; otherwise the current item is located in the
		// new list, by item and then by URI. For example, a service index of -1 with the current
		// item at position 7 of the new list gives 7. A different playlist returns before the
		// service is touched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int offset = servicePlaylist.getCurrentIndex();
					if (offset == -1 || !AudioItem.areSame(servicePlaylist.getItem(offset), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							offset = newPlaylist.indexOf(current);
							if (offset == -1) {
								offset = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							offset = -1;
						}
					}
					if (newPlaylist.isValidIndex(offset)) {
						// An offset that is not a valid index, such as -1, leaves the new list's
						// current index as it was.
						newPlaylist.setCurrentIndex(offset);
					}
				}
				// The service's state is copied whenever it has a playlist, whether or not the
				// position was carried over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the player. A
	 * downloaded flag is cleared when its file is missing. A DOWNLOADED state becomes the flag, or
	 * NONE without a file. QUEUED items are enqueued again when downloads are allowed. The current
	 * track is marked STREAMING, PLAYING or PAUSED, and stale PLAYING or STREAMING records are
	 * marked STOPPED. Without a service only the file checks run. The loops check isCancelled for
	 * each item, so onStop's cancel ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * onPostExecute dereferences this field, so it must be set before execute.
		 */
		Radio194863 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changes = false;
      if (playlist != null && cacheService != null) {
        boolean canQueue = NetworkState.isDownloadAllowed();
        if (audioService != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          // With a different playlist, AudioItem.empty() stands as the current item, so no row
          // matches it.
          AudioItem nowPlaying = playing ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean matchesCurrentItem = item.isSameAs(nowPlaying);
              if (cacheService.hasItem(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  // A record marked downloaded is cleared when the
                  // cached file is gone.
                  if (!isCachedFile(cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, false);
                    changes = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCachedFile(cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changes = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (canQueue && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.enqueueDownload(item.uri);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  // A record still marked playing or streaming on a track the player is no longer
                  // on is reset to STOPPED.
                  if (!playing || !matchesCurrentItem) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changes = true;
                  }
                }
              }
              if (playing && matchesCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changes = true;
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changes = true;
                }
              }
            }
          }
        } else {
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.hasItem(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (!isCachedFile(cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, false);
                    changes = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCachedFile(cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changes = true;
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        if (cacheService != null) {
          ;
        }
      }
			return Boolean.valueOf(changes);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when a record changed and the task was not cancelled.
			boolean changes = ((Boolean)result).booleanValue();
			if (!isCancelled() && changes) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding.
		// Bindings and receivers are released and their flags reset so onStart can set them up
		// again. The progress loop and the blinker stop, with the time view left visible. The
		// cached view references are dropped so they are looked up again after restart.
		super.onStop();
		if (playlistExpandable) {
			if (!Radio194863_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshAnimation();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		boolean inPlaylist = false;
		AudioItem audio = null;
		if (playlist != null) {
			if (playlist.isValidIndex(track)) {
				audio = playlist.getItem(track);
				inPlaylist = true;
			}
		}
		if (inPlaylist == true) {
			if (audio != null) {
				menu.setHeaderTitle(audio.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			if (group != 6) {
        Intent shareIntent = null;
        // Groups 1 to 3 set a ringtone, notification or alarm sound and become the request codes 1
        // to 3 below. Group 4 shares the track. Groups 11 to 19 act on the cache or the player. A
        // "break skipAnalytics" skips the analytics calls but still returns true from the end of the method.
        // A plain break inside the inner switch runs them.
        skipAnalytics:
        switch (group) {
          case 1:
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                saveRingtoneWithPermission(1, id);
              } else {
                requestWriteSettings(1, id);
              }
              return true;
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                saveRingtoneWithPermission(2, id);
              } else {
                requestWriteSettings(2, id);
              }
              return true;
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                saveRingtoneWithPermission(3, id);
              } else {
                requestWriteSettings(3, id);
              }
              return true;
            }
            break;
          case 4:
            if (shareAllowed) {
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                  String shareText = buildListeningText(audioItem);
                  if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
            switch (group) {
              case 11:
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int playRequest = IdGenerator.next();
                    // Download and then play
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    // Download then play: the cache service receives a PendingIntent for the PLAY
                    // action with the track, playlist id, manager prefix and title, plus a nested
                    // PendingIntent that reloads the playlist JSON. Separate request codes from
                    // IdGenerator keep the two PendingIntents from being merged.
                    Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                      null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194863_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                      autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio194863_PlaylistManager.createLoadIntent(this, "Radio194863_playlist.json");
                    PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    PendingIntent requestIntent = PendingIntent.getService(this, playRequest, autoPlayIntent, 0);
                    if (requestIntent != null) {
                      // The cache service is called directly when it is bound; otherwise the same
                      // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                      if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, requestIntent);
                      } else {
                        Intent cacheIntent;
                        cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", requestIntent);
                        startService(cacheIntent);
                      }
                      // A plain break leaves only the inner switch, so the analytics calls below
                      // still run.
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break skipAnalytics;
              case 12:
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                      cacheService.enqueueDownload(audioItem.uri);
                      return true;
                    }
                    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break skipAnalytics;
              case 13:
                if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break skipAnalytics;
              case 14:
              case 15:
                playTrackAt(id);
                break;
              case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; any other row falls through to a true return without analytics.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
                }
                break skipAnalytics;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
                }
                break skipAnalytics;
              case 18:
                if (audioService != null && playlist != null) {
                  // Resetting progress also stops playback when the row is the current track. The
                  // list is redrawn, and true is returned early only when an adapter exists.
                  boolean doNotify = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                      cacheService.setProgress(playlist.getUri(id), 0);
                    }
                    doNotify = true;
                  } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(id), 0);
                    doNotify = true;
                  }
                  if (doNotify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break skipAnalytics;
              case 19:
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                    if (cacheService != null) {
                      cacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break skipAnalytics;
              default:
                // Unknown groups are left to the superclass.
                return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
    } else {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
      }
			return true;
		}
		return super.onContextItemSelected(item);
	}

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Share text precedence: the service's now-playing text, unless it is no_track, plus a
    // shareable URI; then the playlist's current item through buildListeningText when the service
    // has no current track; then the station name. The shuffle entries set the mode but report
    // false, so the superclass also receives them. The repeat entries require a playlist.
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, title);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            shareText = buildListeningText(audioItem);
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
      handled = super.onOptionsItemSelected(item);
    return handled;
  }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from saveRingtoneWithPermission. An empty grantResults array,
		// as delivered when the request is interrupted, runs nothing. The pending pair is cleared
		// for every request code, including those passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same container that onCreate filled.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio194863_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// A primaryColor of -1 keeps the current background of the controls. Text colors are
		// always reapplied, and a textColor of -1 makes applyThemeColors fall back to the toolbar
		// theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

}
