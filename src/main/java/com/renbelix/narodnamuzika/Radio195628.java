/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks cached files. The playlist comes
 * either straight from resource arrays or from Radio195628_PlaylistManager. That manager is
 * started with LOAD, EXPAND or SAVE intents and answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist that is pushed to the service. The playlist
 * field is shared by the adapter, the service hand-off, sharing and the ringtone actions, and
 * syncServicePlaylist keeps the service's current track when the list is swapped. Service bindings
 * and the three receivers exist only between onStart and onStop. Ringtone requests pass through
 * write-settings and storage permission steps, with the request code and track index kept in
 * fields across the dialog, activity-result and permission callbacks.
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

public class Radio195628 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean initialized = true;

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is used once, in refreshList or when the player service connects, and is then reset to -1
	 * so a later rebind does not start the track again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and autoPlayTrack is negative, the same two places start track 0 instead. Each
	 * place that acts on it clears it, and onCreate starts it at false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set true when the framework asks to retain a non-configuration instance, and set false again
	 * in onPause.
	 */
	private boolean retainingInstance;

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
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		// A color of -1 means no swatch colour was given. In that case the stored toolbar colour
		// is left as it is. The music_controls layout is recoloured only when it can be found.
		if (color != -1)
		{
			toolbarColor = color;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The accent colour is passed on even when it is -1, which makes applyThemeColors resolve
		// its colour from the toolbar theme instead.
		applyThemeColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195628_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/* -- service handling */

	private AudioService audioService;
	/**
	 * Null whenever the receiver is not registered. onStart creates and registers one only while
	 * this is null, and onStop unregisters it and sets it back to null, so the null test doubles
	 * as the registration state.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * onStop cancels this task with interruption and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Binding callbacks for the player. On connect, the activity takes the service from the
	 * binder's reference, refreshes the now-playing display, reconciles the service's list with
	 * its own, and then runs any pending auto-play. audioService is null-checked afterwards
	 * because the reference's get() can return null.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null)
			{
				// When the service is paused on this same list, the blink timer is stopped rather
				// than left running.
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkAnimator != null)
						{
							blinkAnimator.stop();
						}
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					final Playlist audioPlaylist = audioService.getPlaylist();

					// A service with no list, or an empty one, adopts this activity's list without
					// auto-start. A service already holding the same playlist keeps its own
					// instance, and the activity and adapter switch to it so both sides share one
					// current index and state. A service holding a different list is left alone.
					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.isSamePlaylist(audioPlaylist))
					{
						// Music service has the same list, restore control state with it.

						playlist = audioPlaylist;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}

					// Auto-play is also handled here because binding may finish after refreshList
					// has already run with a null service. Both markers are cleared so the track
					// starts only once.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);

						autoPlayTrack = -1;
						autoPlayPending = false;

					} else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the cache service. On connect, "audio_cache.dat" is set as the current
	 * file before mergeAndDeleteCache runs with this activity's own file name, so the current file
	 * is already chosen when the merge call is made.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.mergeAndDeleteCache("Radio195628_cache.dat");
		}

		// Called when the connection with the service disconnects unexpectedly.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// pendingTask is cleared together with the bound flag whenever the connection drops
			// unexpectedly.
			cacheServiceBound = false;

			pendingTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the audio service's local broadcasts. Every broadcast is ignored unless the service
	 * holds the same playlist as this activity, so events from other lists never touch these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				final int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for a name it does not know, and
				// NullPointerException when the STATE extra is missing.
				switch(AudioService.PlaybackState.valueOf(state))
				{
					case Stopped:
					{
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updateControlButtons(false);
						if (blinkAnimator != null)
						{
							if (currentTimeView != null)
							{
								blinkAnimator.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// The title is blanked only when it does not already show the no_track
						// text, so that message stays on screen after a stop.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					case Preparing:
					{
						if (audioService != null)
						{
							// While preparing, the title shows the service's now-playing text, the
							// pause button replaces play, and the seek bar and time are reset to
							// zero until positions start arriving.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControlButtons(true);
						if (blinkAnimator != null)
						{
							if (currentTimeView != null)
							{
								blinkAnimator.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

					case Playing:
					{
						// updateNowPlaying also restarts the once-per-second progressUpdater while
						// the service reports that it is playing.
						updateNowPlaying();

						updateControlButtons(true);
						if (blinkAnimator != null)
						{
							if (currentTimeView != null)
							{
								blinkAnimator.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;

					case Paused:
					{
						updateControlButtons(false);

						if (blinkAnimator != null)
						{
							blinkAnimator.stop();
						}
					}
					break;

					default:
						break;
				}

				// Every state change redraws all rows, so per-row indicators follow the new
				// playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar, only the time text follows the broadcast position;
				// TimeFormatter.format receives the raw SEEK_POSITION value in both cases.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));

				} else
				{
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string. A stopped service whose title
				// is not no_track gets a blank title instead: for example, while stopped with
				// "Song A" showing, an incoming "Song B" sets the title to "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);

				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{

			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// An error replaces the title only when the broadcast carries a message.
				final String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED adopts the manager's list with the saved
	 * repeat and shuffle modes, pushes it to the service, redraws and saves it. NOT_LOADED falls
	 * back to expanding from resources. EXPANDED adopts the expanded list with repeat OFF. An
	 * expansion error, or a finished expansion, collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The decision is made against the old playlist, before the field is replaced. The
				// service is updated when it has no list or still holds the previous version of
				// this one.
				final boolean updateService;
				if (audioService != null)
				{
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
					{
						updateService = true;
					} else
					{
						updateService = false;
					}
				} else
				{
					updateService = false;
				}

				final SharedPreferences prefs = getPlaylistPrefs();
				final String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				// The saved repeat mode is parsed by name with valueOf; without a saved value the
				// mode is OFF.
				final Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newList = Radio195628_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist is called after the field is reassigned, so inside it
					// the field and newList refer to the same list.
					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is handed back to the manager and written out again with the
					// modes just applied.
					savePlaylist();

					// When the service was idle or held this list, it is given the list again
					// together with player type 3.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null)
					{
						// As on service connection, a service that is paused on this list stops
						// the blink timer.
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkAnimator != null)
								{
									blinkAnimator.stop();
								}
							}
						}
					}
				}

			} else if ("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();

			} else if ("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean updateService;
				if (audioService != null)
				{
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
					{
						updateService = true;
					} else
					{
						updateService = false;
					}
				} else
				{
					updateService = false;
				}

				// An expanded list always starts with repeat OFF; the saved REPEAT_MODE is not
				// applied on this path.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newList = Radio195628_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();

			} else if ("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			} else if ("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
				// changes the UI: it collapses the refresh progress that expandPlaylist started.
				final String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new list to the audio service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newList)
	{
		// Nothing happens without a service or a list. When the service holds no list, it simply
		// receives newList. When the service's list is a different playlist, the method returns
		// before the hand-off.
		if (audioService != null && newList != null)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();

				// The track is matched only when the service's list is not the identical object.
				// The service list's own index is kept when its item there is the service's
				// current item, and that index is reused unchanged in newList. Otherwise newList
				// is searched for the service's item, first by indexOf and then by URI; for
				// example, a current item that moved to position 2 yields 2.
				if (!audioPlaylist.isIdentical(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newList))
					{
						return;
					}

					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							trackIndex = newList.indexOf(serviceItem);
							if (trackIndex == -1)
							{
								trackIndex = newList.indexOfUri(serviceItem.uri);
							}
						} else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves newList's current index unchanged.
					if (newList.isValidIndex(trackIndex))
					{
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting. Share starts enabled, while ringtone,
	 * notification and alarm start disabled.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Background task that reconciles the cache service's records for every item in the activity's
	 * playlist with the files on disk, and marks the status of the service's current item. The
	 * activity field must be set before execution, because doInBackground reads the playlist and
	 * both services through it from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195628 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist list = activity.playlist;
			boolean modified = false;

			if (list != null && activity.audioCacheService != null)
			{
				// Whether downloads are allowed is read once per run, not once per item.
				final boolean isOnline = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another list, the current item is taken as
					// AudioItem.empty(), and playlistsMatch also guards the status updates below.
					final boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						final String itemUrl = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentAudioItem);

						if (activity.audioCacheService.hasItem(itemUrl))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

							// An item keeps its downloaded flag only while its file exists.
							if (cacheItem.downloaded)
							{
								if (!activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(itemUrl, false);
									modified = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A record in the DOWNLOADED state whose downloaded flag is false
								// gets the flag set when its file exists. If the file is missing,
								// it is reset to NONE.
								if (activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(itemUrl, true);
								} else
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}

								modified = true;
							}

							final CacheItem.CacheState cacheItemState = cacheItem.state;
							// Queued items are handed to the download queue again only while
							// downloads are allowed, and only when they are downloadable and not
							// live streams.
							if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.enqueueDownload(item.uri);
								}

							} else if ((cacheItemState == CacheItem.CacheState.PLAYING
									|| cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!playlistsMatch || !isCurrentItem))
							{
								// A record still marked PLAYING or STREAMING that is not the
								// service's current item on this list is moved to STOPPED.
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// The current item is set to STREAMING, PLAYING or PAUSED to match the
						// service. A stopped service leaves the record untouched, and the loop
						// continues without counting that item as a change.
						if (playlistsMatch && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
								} else
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}

							} else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
							}
							modified = true;
						}
					}

				} else
				{
					// Without a bound player, only the downloaded flag and the file on disk are
					// reconciled; states are otherwise left as they are.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						final String itemUrl = item.uri;
						if (activity.audioCacheService.hasItem(itemUrl))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

							if (cacheItem.downloaded)
							{
								if (activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setDownloaded(itemUrl, false);

							} else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(itemUrl, true);
								} else
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}
							}

							modified = true;
						}
					}
				}
			}

			// The flag is boxed because the raw AsyncTask passes Object; onPostExecute casts it
			// back.
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean modified = (Boolean) result;

			// Rows are redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns false for an unbound cache service or a null or empty name. Otherwise the name is
	 * resolved through getFilePath and File.exists is checked.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Each tick flips the time view between visible and invisible, with blinkVisible holding the
	 * state to apply next. The state receiver starts the timer on Stopped, Preparing and Playing,
	 * and stops it on Paused and in onDestroy.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					} else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	private boolean blinkVisible = false;

	/**
	 * Updates the seek bar and time from the service position, showing "0:00" when the position is
	 * -1. It posts itself again after 1000 ms only while the service reports that it is playing,
	 * so the chain ends by itself once playback stops. updateNowPlaying removes earlier posts
	 * before starting a new chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					} else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stays -1 until onCreate asks StationNames for the default index.
	 */
	int stationIndex = -1;

	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xdf, used until applyThemeColors replaces it.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorAlt = 0xdfffffff;

	/**
	 * Picks the control colour and applies it. With -1, the text colour of the toolbar_theme
	 * attribute's themed context is used when that attribute resolves; otherwise the given colour
	 * is used. themeColorAlt becomes the theme's accent colour with themeColor as its fallback.
	 * The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
	 * recoloured.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else
		{
			themeColor = color;
		}

		themeColorAlt = themeColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView tvTrackTitle = (TextView) findViewById(R.id.track_title);
		if (tvTrackTitle != null)
		{
			tvTrackTitle.setTextColor(themeColor);
		}
		final TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (tvTimeCurrent != null)
		{
			tvTimeCurrent.setTextColor(themeColor);
		}
		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/* -- service handling cont. */

	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so onStart does not request a second bind before
	 * onServiceConnected arrives. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cleared when the cache service disconnects unexpectedly.
	 */
	private CacheLoader pendingTask;

	/* -- menu */

	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item. It is true for expandable playlists and is saved in and
	 * restored from the instance state.
	 */
	private boolean needRefresh;

	/**
	 * Held only while the menu keeps its refresh entry, so that progress can be expanded and
	 * collapsed on it later.
	 */
	private MenuItem refreshMenuItem;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private boolean playlistExpandable;

	private View trackInfoView;
	/**
	 * Track-info dialog contents and state, saved in onSaveInstanceState so the dialog can be
	 * rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The item whose details dialog 3 is fetching. It is set before showDialog(3) and cleared when
	 * the fetch reports back, fails or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask itemInfoTask;
	/**
	 * Compared with an item URI by isNewHtml, and saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/* -- generic fields */

	private Playlist playlist;

	/**
	 * Replaced on every onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private String statusText;

	/**
	 * The ringtone request waiting on permission dialogs, with -1 meaning none. Both values are
	 * reset on every path that ends the request, whether it was granted, denied or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Toast toast = null;
	/**
	 * Created with the activity, and used to post dialog removal and the track-info display.
	 */
	private final Handler handler = new Handler();

	/**
	 * The order matters: the controls stub must be inflated before the buttons are looked up, and
	 * the saved state must be read before the playlist source is chosen, because showingTrackInfo
	 * and the pending item change the maximum age passed to the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195628_activity_title);

		// The music_controls stub is replaced by the radio_controls layout. When inflation gives
		// nothing, the stub is hidden.
		final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null)
		{

			vs.setLayoutResource(R.layout.radio_controls);

			// Keep the inflated layout's own id instead of the ViewStub's.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null)
			{
				vs.setVisibility(View.GONE);
			}

		}

		// On a fresh instance the button fields are still null, so they are looked up here, and
		// this activity receives their clicks through onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because the next line dereferences it without
		// a check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Holds the value from StationNames.getDefaultIndex, and the share text passes it back to
		// StationNames.getName.
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// True when a track-info fetch was in progress, shown by a saved pending item.
		boolean isGettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the status text redraws the title at once, before any service broadcast
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the activity, for example after
		// rotation, does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from the saved JSON file.
		// Its maximum age is 24*60*60*1000 = 86,400,000 ms, or 0 while track info is showing or
		// being fetched. A list that is not expandable is built directly from the four resource
		// arrays and shown at once.
		if (!Radio195628_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195628_track_types,
					R.array.Radio195628_track_files);

			if (playlistExpandable)
			{
				final long maxAge;
				if (!showingTrackInfo && !isGettingTrackInfo)
				{
					maxAge = 24 * 60 * 60 * 1000;
				} else
				{
					maxAge = 0;
				}

				// The refresh menu item is kept for expandable lists.
				needRefresh = true;
				loadPlaylistFile(maxAge);

			} else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195628/radio_playlist_586937_236164_195628";
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio195628_track_files,
						R.array.Radio195628_track_titles,
						R.array.Radio195628_track_descriptions,
						R.array.Radio195628_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}

		} else
		{
			// While the manager is busy, its result will arrive by broadcast. The expandable flag
			// is computed here only on a fresh start, since otherwise it comes from the saved
			// state, and an expansion in progress shows the refresh progress.
			if (savedInstanceState == null)
			{
				// Do this once if saved state isn't available

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195628_track_types,
						R.array.Radio195628_track_files);

				needRefresh = playlistExpandable;
			}

			if (Radio195628_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// Hardware volume keys control the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter the first time, with this activity as both click and context-menu
	 * listener, or gives the existing adapter the current list. It then scrolls to the "listIndex"
	 * position that savePlaylistState stored. When the service is already bound, it also consumes
	 * any pending auto-play.
	 */
	private void refreshList()
	{
		final RecyclerView rv = recyclerView;
		if (rv == null)
		{
			return;
		}

		if (rv.getAdapter() == null)
		{
			rv.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195628));

		} else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);

			final LinearLayoutManager lm = this.layoutManager;

			if (lm != null)
			{
				lm.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final Playlist audioPlaylist = audioService.getPlaylist();
				final boolean sameList = playlist.isSamePlaylist(audioPlaylist);
				// This reads as isStopped() || (isPaused() && !sameList). A service paused on this
				// same list keeps its paused track. A service paused on another list is switched
				// to the requested track.
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending)
			{
				final Playlist audioPlaylist = audioService.getPlaylist();
				final boolean sameList = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the list's current index, reads the item from the adapter, and starts it only when both
	 * the item and a service reference exist. The service gets the list and player type 3, and the
	 * play action carries TRACK_INDEX. The title view is dropped so that updateNowPlaying finds it
	 * null and rewrites the title.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The recycler view must already exist, because it is dereferenced without a check.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					Radio195628.this,
					audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);

			startService(playIntent);

			trackTitleView = null;

			// With a service reference but no live binding, the play intent itself is used to bind
			// again; otherwise the display is refreshed straight away.
			if (!serviceBound)
			{
				serviceBinding = true;

				bindService(playIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE);

			} else
			{
				updateNowPlaying(); // new track now playing
			}
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Resolution order: the saved PLAYLIST_MODE name, then the current list's mode, then the
	 * service's mode, and finally SEQUENTIAL. A saved name is parsed with valueOf, so an unknown
	 * value throws.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result;
		final SharedPreferences prefs = getPlaylistPrefs();
		final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (result == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;

			} else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is completely visible, as
	 * "listIndex" in this activity's own preferences, together with the playback state name and
	 * current track. For example, when rows 3 to 9 are fully visible, 3 is saved and refreshList
	 * later scrolls there. commit writes synchronously.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
			{
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The mode is set on both the activity's list and the service's list, which may be the same
	 * object. It is saved as PLAYLIST_MODE, where getPlaylistMode reads it back, and the toast
	 * appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		final Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		} else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * The service applies the mode through setRepeatMode. The saved REPEAT_MODE is what
	 * PLAYLIST_LOADED restores later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Compares lists only: true when both the service and the playlist exist and the service holds
	 * the same playlist. It does not check whether anything is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			final Playlist activePlaylist = audioService.getPlaylist();
			return (playlist.isSamePlaylist(activePlaylist));
		} else
		{
			return false;
		}
	}

	/**
	 * A single Toast is created once and reused, with its text replaced for each new message.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Below API 23 (M) the answer is always true; from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean hasWriteSettingsPermission = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			hasWriteSettingsPermission = Settings.System.canWrite(this);
		}
		return hasWriteSettingsPermission;
	}

	/**
	 * A named preferences file, unlike getPreferences, whose file is tied to this activity's
	 * class. The scroll state lives in that per-activity file, while the shuffle and repeat modes
	 * live here.
	 */
	private SharedPreferences getPlaylistPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise it is false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasCellularPhone()
	{
		boolean result = true;

		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private void setTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for TYPE_RINGTONE only, the device has a phone. Each failure
	 * shows a long toast. When all checks pass, SetRingtoneService is started with the item, the
	 * playlist folder and the type.
	 */
	private void setMediaAsRingtone(int trackIndex, int type)
	{
		boolean ok = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!ok)
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			} else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
	 * Marks that the instance is being retained, then returns whatever the superclass returns.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the reads in onCreate. The pending item is written only when present, so
	 * a missing key there means no fetch was in progress. The scroll offset is written only while
	 * the info dialog and its view exist, and onCreate then defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when no title view exists, because the state receiver and
		// onSaveInstanceState read it.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their label strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * The code and index are stored first, because the dialog buttons and
	 * onRequestPermissionsResult read them later. Codes 1, 2 and 3 stand for ringtone,
	 * notification and alarm, matching the context-menu groups. When storage permission is already
	 * granted, the request is carried out at once and both values are cleared.
	 */
	private void requestRingtonePermission(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without WRITE_EXTERNAL_STORAGE, a rationale dialog appears first when the system asks
		// for one; otherwise the permission is requested directly with the same code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									switch(id)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// Uses the stored pendingRequestCode, read when the
											// button is pressed, so the result returns to the
											// matching case in onRequestPermissionsResult.
											ActivityCompat.requestPermissions(Radio195628.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
											break;

										default:
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
											break;
									}
								}
							},
					new DialogInterface.OnCancelListener()
							{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});

			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else
		{
			switch (requestCode)
			{
				case 1:
					setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Always shows a confirmation dialog first. Confirming opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult then continues with the stored
	 * code and index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
									startActivityForResult(intent, 50);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id; dismissing the
	 * dialog any other way runs the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only request code 50 is handled here. If writing settings is now allowed and both pending
	 * values are set, the storage permission step follows; otherwise the request is dropped. Every
	 * code still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				final boolean hasWriteSettingsPermission = canWriteSettings();
				if (hasWriteSettingsPermission)
				{
					final int rc = pendingRequestCode;
					final int i = pendingTrackIndex;

					if (rc != -1 && i != -1)
					{
						requestRingtonePermission(rc, i);
					}
				} else
				{

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults array leaves the sound unset. For example, code 2 granted with
	 * pendingTrackIndex 5 sets track 5 as the notification sound. The pending values are cleared
	 * afterwards in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Expands the refresh action view when the menu already exists. Before the menu exists,
	 * progressWhenReady records the request so onCreateOptionsMenu can repeat it.
	 */
	private void updateRefreshItem()
	{
		boolean delayProgress = false;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		} else
		{
			delayProgress = true;
		}

		progressWhenReady = delayProgress;
	}

	/**
	 * Collapses the refresh progress and drops any delayed request, so a later menu creation does
	 * not show it again.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void updateControlButtons(boolean playing)
	{
		// Despite its name, the local paused is true when playback is on and the service holds
		// this list; it then hides play and shows pause. For example, playing=true while the
		// service plays another list still shows the play button.
		boolean paused = false;
		if (playing && isPlayingThisPlaylist())
		{
			paused = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (paused)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (paused)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service holds this list. The time shows the current position, or "0:00"
	 * without a track, and the buttons follow isPlaying.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					// The title is taken from the service only when no title view is cached, which
					// is the case after onStop or playTrack has cleared it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					} else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							// Earlier posts are removed first, so only one progressUpdater chain
							// runs at a time.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}

				} else
				{
					setTimeText("0:00");
				}

				updateControlButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist with the given maximum age; the reply comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeInMillis)
	{
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.action.LOAD",
				null,
				this,
				Radio195628_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195628_playlist.json");
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(playlistIntent);
	}

	/**
	 * Seeds the manager's current playlist with a list built from the path and modes, without the
	 * resource arrays. It passes the four resource ids, the file name and SAVE_AFTER_EXPANDING,
	 * then shows refresh progress until EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist()
	{
		final Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Radio195628_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195628/radio_playlist_586937_236164_195628";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195628_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195628_track_files);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195628_track_titles);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195628_track_descriptions);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195628_track_types);

		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195628_playlist.json");
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		updateRefreshItem();
	}

	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.action.SAVE",
				null,
				this,
				Radio195628_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195628_playlist.json");

		// The list is placed in the manager's shared slot before the SAVE intent starts, so it is
		// already set when the request runs.
		Radio195628_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Share is shown as an always-visible action with its icon when shareVisible is true, and
	 * removed otherwise. The refresh item is kept and stored only when needRefresh is true, and
	 * delayed progress is shown once it exists. The superclass three-argument overload makes the
	 * final call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				updateRefreshItem();
			}

		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog for the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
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
				;

				dialog = builder.create();
			}
			break;

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancelling interrupts the running fetch and removes the dialog,
								// so the next showDialog(3) builds a new one. Nothing happens when
								// no task is running.
								if (itemInfoTask != null)
								{
									itemInfoTask.cancel(true);
									itemInfoTask = null;
									pendingItem = null;
									removeDialog(3);
								}

							}
						}
				);

				dialog = progressDialog;
			}
			break;

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 is filled only while showingTrackInfo is set and its view exists. Dialog 3 starts a
	 * new fetch each time it is prepared, and every path ends in showTrackInfo or in removal of
	 * the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (!showingTrackInfo)
				{
					break;
				}

				final View view = trackInfoView;
				if (view == null)
				{
					break;
				}

				TextView tvTitle = (TextView) view.findViewById(R.id.title_text);
				if (tvTitle != null)
				{
					// An empty or missing title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tvTitle.setText(trackInfoTitle);
					} else
					{
						tvTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				/* show/hide Artist */
				final View artistHeading = view.findViewById(R.id.artist_heading);
				final View artistLine = view.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) view.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections all follow one rule:
				// heading, divider and text are shown only for a non-empty value and set to GONE
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				/* show/hide Album */
				final View albumHeading = view.findViewById(R.id.album_heading);
				final View albumLine = view.findViewById(R.id.album_line);
				final TextView albumText = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				/* show/hide Year */
				final View yearHeading = view.findViewById(R.id.year_heading);
				final View yearLine = view.findViewById(R.id.year_line);
				final TextView yearText = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				/* show/hide Shoutcast */
				final View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = view.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				/* show/hide Description */
				final View descriptionHeading = view.findViewById(R.id.description_heading);
				final View descriptionLine = view.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted rather than done at once, and it restores
							// trackInfoScrollY, which is 0 for a new dialog or the saved offset
							// after recreation.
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
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3:
			{
				final AudioItem audioItem = pendingItem;
				// Without a pending item there is nothing to fetch, so removal of the dialog is
				// posted.
				if (audioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}

				} else if (audioItem.type.isLiveStream())
				{
					// A live stream whose URI equals lastBadHtml is shown at once with
					// StreamInfo.empty(); any other stream is queried by a StreamInfoTask.
					if (isNewHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(audioItem, info);
							}
						});

						itemInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});

					} else
					{
						showTrackInfo(audioItem, StreamInfo.empty());
					}

				} else
				{
					pendingItem = audioItem;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							showTrackInfo(audioItem, info);
						}
					};

					// Asset items are read from an AssetFileDescriptor, and other items are
					// fetched remotely by URI. Both report back through the same listener.
					if (audioItem.isAsset())
					{
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						itemInfoTask = assetTask;

						try
						{
							final String fileName = audioItem.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							// A non-empty folder is prefixed to the file name: folder "music" and
							// URI "a.mp3" give "music/a.mp3". A null or empty folder uses the URI
							// alone.
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

						} catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and
							// removal of the progress dialog is posted, so the dialog does not
							// stay open.
							e.printStackTrace();
							itemInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}

					} else
					{
						final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						itemInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			break;
		}
	}

	/**
	 * Clears the fetch state, then builds the dialog fields inside a handler post. The progress
	 * dialog is removed before dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo result)
	{
		itemInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// The comparison with StreamInfo.empty() is by reference. A null or empty
					// result shows only the item title with a blank stream section.
					if (result != null && result != StreamInfo.empty())
					{
						String lineEnding = System.getProperty("line.separator");
						// The title is the item title, two platform line separators, then the
						// stream's song title when it is non-empty, for example "Station", blank
						// line, "Song".
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title
									+ lineEnding
									+ lineEnding
									+ result.getSongTitle();
						} else
						{
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status selects the online text. The listener, peak, maximum
						// and bitrate lines follow, each on its own line.
						final String onlineStatus = getString(result.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackInfoShoutcast = onlineStatus
								+ lineEnding
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners)
								+ lineEnding
								+ getString(R.string.metadata_peak_listeners,
								result.peakListeners)
								+ lineEnding
								+ getString(R.string.metadata_max_listeners,
								result.maxListeners)
								+ lineEnding
								+ getString(R.string.metadata_bitrate,
								result.bitrate)
						;

					} else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank on this path, and the description
					// comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The scroll offset is reset first, so a new dialog opens at the top.
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null)
		{
			return !html.equals(lastBadHtml);

		} else
		{
			return false;
		}
	}

	/**
	 * ok marks an item as handled here. Any item that leaves it false, including the shuffle
	 * entries, returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ok = false;

		switch (item.getItemId())
		{
			// The current-track entry only reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ok = true;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					ok = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					ok = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					ok = true;
				}
			}
			break;

			case R.id.share:
			{
				// When the service has a current track, the text is listening_to with the
				// service's title, unless that title is empty or is the no_track text, followed by
				// the item URI when it can be shared. Otherwise it is built from the playlist's
				// current item.
				String nowPlayingText = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}
				}

				// An empty text falls back to listening_to with the station name for stationIndex.
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				ok = true;
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				ok = true;
			}
			break;

			// The scroll state is saved before the expansion starts, so refreshList can return to
			// the same row when the expanded list arrives.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				ok = true;
			}
			break;

			default:
				break;
		}

		if (!ok)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			} else
			{
				return true;
			}
		} else
		{
			return true;
		}
	}

	/**
	 * Example: title "Song", artist "A", year "1990" give "Song (A, 1990)". If hasShareableUri is true, a
	 * space and the URL follow. With no title, the URL is used alone. The text is always wrapped
	 * in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Only the first present part follows "(" directly; later parts get a ", " prefix. For
		// example, album "B" and year "1990" without an artist give "Song (B, 1990)", and year
		// alone gives "Song (1990)".
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
				boolean hasAlbum = album != null && album.length() > 0 ? true : false;
				boolean hasYear = year != null && year.length() > 0 ? true : false;
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;

						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					} else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					} else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if (audioItem.hasShareableUri())
				{
					nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else
				{
					nowPlayingText = trackTitle;
				}

			} else
			{
				// Without a title, the URI stands alone. With neither a title nor a URI,
				// listening_to receives an empty string.
				final String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}

		String listeningToString = getString(R.string.listening_to, nowPlayingText);

		return listeningToString;
	}

	/**
	 * Binds the player with the START action and player type 3 unless a bind is already done or
	 * pending. It also binds the cache service and registers the three receivers on the local
	 * broadcast manager, with CATEGORY_DEFAULT added to each filter. Then it refreshes the
	 * now-playing display, which does nothing while the service is still unbound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			final Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
					null,
					this,
					AudioService.class);

			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Unlike the player, the cache bind has no pending flag, so it is requested again on each
		// onStart until the connection sets cacheServiceBound.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Only expandable lists are refreshed here. A status of EXPANDED repeats the expansion, SAVED
	 * reloads the file with a maximum age of 86,400,000 ms, and any other status leaves the list
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio195628_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Saves the scroll row and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Undoes everything onStart set up. The flags are cleared here because unbindService does not
	 * call onServiceDisconnected. The title and seek views are dropped so they are looked up again
	 * after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio195628_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels any running info fetch, stops the blink timer and drops the service reference before
	 * the superclass finishes.
	 */
	@Override
	protected void onDestroy()
	{
		if (itemInfoTask != null)
		{
			itemInfoTask.cancel(true);
			itemInfoTask = null;
		}
		pendingItem = null;
		if (blinkAnimator != null)
		{
			blinkAnimator.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{

			Intent serviceIntent;

			int id = view.getId();

			// Play gives the service the list and sends the play action with the list's current
			// index, which is 0 when there is no list, and player type 3.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					serviceIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}


			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.prev)
			{
				// Previous and next go to the service when it holds this list. Otherwise only the
				// list's own index moves and the rows are redrawn; without a list a toast appears.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.previous();

					final RecyclerView rv = this.recyclerView;
					final RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					final RecyclerView rv = this.recyclerView;
					final RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle)
			{
				// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, with a
				// confirming toast.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no list.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; RecyclerView uses -1 as NO_POSITION.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group id: 6 for info, 1
	 * for ringtone (added only on phones), 2 for notification, 3 for alarm and 4 for share.
	 * onContextItemSelected decodes the same pairs.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);

			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);

		} else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasCellularPhone())
		{
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the track index, and -1 is passed straight to the superclass. A group
	 * that matches a case but is not acted on, for example ringtone while ringtoneAllowed is
	 * false, still returns true. Only an unknown group reaches the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int parentId = item.getItemId();
		if (parentId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Showing dialog 3 is what starts the fetch, because its onPrepareDialog reads
		// pendingItem.
		if (groupId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(parentId);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		boolean isSet = false;

		switch (groupId)
		{
			case 1:
				if (ringtoneAllowed)
				{
					// When settings can already be written, the storage permission step runs next;
					// otherwise the write-settings dialog comes first and resumes through request
					// code 50.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, parentId);
						return true;
					}
					requestWriteSettingsPermission(1, parentId);
					return true;
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, parentId);
						return true;
					}
					requestWriteSettingsPermission(2, parentId);
					return true;
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, parentId);
						return true;
					}
					requestWriteSettingsPermission(3, parentId);
					return true;
				}
				break;

			case 4:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					int errorId;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(parentId);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);

							// buildNowPlayingText always wraps its text in listening_to; the
							// station name is used when the result is empty.
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

						} else
						{
							errorId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}

					} else
					{
						errorId = R.string.error_no_playlist;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Downloads a non-live downloadable item with auto-play. The play intent and the
			// playlist load intent are wrapped in PendingIntents whose request codes come from
			// IdGenerator.next(), which keeps them apart. They go to the bound cache service, or
			// otherwise to a DOWNLOAD intent with AUTOPLAY.
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(parentId);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						final Playlist parentList = playlist;
						final String title = audioItem.title;

						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", parentId);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (parentList != null)
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", parentList.id);
						}

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio195628_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}

						final Intent playlistIntent = Radio195628_PlaylistManager
								.createLoadIntent(this, "Radio195628_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										playlistIntent,
										0));

						final PendingIntent pi = PendingIntent.getService(this,
								requestCode,
								playIntent,
								0);

						// Without a play PendingIntent, the download is not started and an error
						// toast is shown.
						if (pi == null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri,
									false,
									true,
									pi);
						} else
						{
							final Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pi);

							startService(cacheIntent);
						}
						isSet = true;
					}
				}
			}
			break;

			// Queues a download through the bound service when present, or otherwise through a
			// DOWNLOAD intent without auto-play.
			case 12:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(parentId);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}

						final Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);

						startService(cacheIntent);
						return true;
					}
				}
			}
			break;

			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(parentId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;

			// Both groups play the selected track and count for the isSet step below.
			case 14:
			case 15:
			{
				playTrack(parentId);
				isSet = true;
			}
			break;

			// Pause and stop are sent only when the service holds this list and the track is
			// playable.
			case 16:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(parentId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
					return true;
				}
			}
			break;

			case 17:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(parentId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
					return true;
				}
			}
			break;

			// Resets the stored progress of the track to 0. When the service holds this list, it
			// first stops playback. The rows are redrawn only when a reset happened.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(parentId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(parentId), 0);
						}
						reset = true;

					} else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(parentId), 0);
						reset = true;
					}

					if (reset)
					{
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			// Deletes the cached file through the bound service, or otherwise through a DELETE
			// intent.
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(parentId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}

						final Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);

						startService(cacheIntent);
						return true;
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		// Only the download-and-play and play groups set isSet, which then calls getEventName and
		// getActivityTitleForAnalytics.
		if (isSet)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}
}
