/*
 * Shows a radio playlist in a RecyclerView and drives a bound audio playback service and a bound
 * audio cache service. onCreate either builds the playlist straight from string-array resources or
 * asks the playlist manager service to load or expand the saved JSON file. The manager's answers
 * arrive as local broadcasts handled by PlaylistManagerReceiver, which installs the list,
 * reconciles it with the service's playlist and refreshes the rows. onStart binds both services
 * and registers three local receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers, so those steps must stay paired. Playback commands go to the service
 * as intents, and its broadcasts update the title, time, blinking and play/pause buttons;
 * context-menu actions cover track info, downloads, cache changes, sharing and setting tracks as
 * ringtone, notification or alarm sounds.
 */
package com.renbelix.narodnamuzika;

import android.Manifest.permission;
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

import com.renbelix.narodnamuzika.AudioService.PlaybackState;
import com.renbelix.narodnamuzika.CacheItem.CacheState;
import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the row click listener, the row context-menu listener and the click
 * listener for the transport buttons, so every control routes back into the methods of this class.
 */
public class Radio194793 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		View.OnClickListener {
	private final static String T = "Radio";
	private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();
    private View trackInfoView;
	private TextView statusView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 until onCreate picks the default station index; the share actions use it to name the
	 * station when no track text is available.
	 */
	int stationIndex = -1;
	private Playlist playlist;
	private String statusText;
	private SeekBar seekBar;
	private CacheLoader cacheLoader;
	/**
	 * Together with pendingTrackIndex, holds a ringtone request (context-menu group 1, 2 or 3 and
	 * the playlist index) while a permission prompt or the system settings screen is open; -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences before the service is bound.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private int toolbarColor;

	private Toast toast = null;

	/**
	 * Semi-opaque white until applyToolbarTheme replaces both with theme or swatch colours.
	 */
	private int textColor = 0xDFFFFFFF, activeColor = 0xDFFFFFFF;
	/**
	 * serviceStarting stops onStart and playTrack from issuing a second bindService while one is
	 * in flight; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the list is refreshed; it
	 * is cleared after one use.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable and kept across recreation through the saved state.
	 */
	private boolean needRefresh;

	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private MenuItem refreshItem;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean refreshAnimating;
	private final Handler handler = new Handler();
	private boolean blinkVisible = false; // Status line blink toggle
	private LocalBroadcastManager broadcastManager;
	/**
	 * The trackInfo fields hold the text shown by the track-info dialog; onPrepareDialog reads
	 * them and onSaveInstanceState carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; each loader callback compares against it and drops
	 * results for any other item, so clearing it discards late results.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoLoader;
	boolean showingTrackInfo;
	/**
	 * Compared by isNewBadHtml and carried through the saved state; it is read from a
	 * background-task path, hence volatile.
	 */
	volatile String lastBadHtml;
	private AudioCacheService audioCacheService;
	/**
	 * Screen rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Playlist index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, either on service connection or in refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

    /**
     * Builds the share text as title followed by whichever of artist, album and year are present,
     * then the URI when it may be shared; an untitled track uses its URI alone. The result always
     * passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";

        if (track != null)
        {
            final String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                final String artist = track.artist;
                final String album = track.album;
                final String label = track.year;

                final boolean haveArtist = (artist != null) && (artist.length() > 0);
                final boolean haveAlbum = (album != null) && (album.length() > 0);
                final boolean haveLabel = (label != null) && (label.length() > 0);

                // A single present detail is enough to add the parenthesised part.
                final boolean haveDetails = haveArtist | haveAlbum | haveLabel;

                nowPlaying = title;

                if (haveDetails)
                {
                    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                    // 1999)"; with only album "B" it gives "Song (B)".
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum)
                            nowPlaying += ", " + album;

                        if (haveLabel)
                            nowPlaying += ", " + label;
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveLabel)
                            nowPlaying += ", " + label;
                    }
                    else if (haveLabel)
                        nowPlaying += label;

                    nowPlaying += ")";
                }

                // Appended after a space, e.g. "Song (A) " followed by the track URI.
                if (track.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += track.uri;
                }
            }
            else
            {
                // With no title and no URI the text stays empty before formatting.
                final String uri = track.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = track.uri;
            }
        }

		return getString(R.string.listening_to, nowPlaying);
    }


	/**
	 * Handles binding to the audio service; the binder exposes the service through its serviceRef
	 * reference.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
	 	public final void onServiceConnected(ComponentName cn, IBinder binder)
		{
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
	        serviceBound = true;

	        // Run before reconciling playlists so the title, time and buttons reflect whatever the
	        // service is already playing.
	        updateNowPlaying();

			// A paused service on our list stops the blinking time display.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
				if (blinker != null)
					blinker.stop();
			}

			// Reconciles the two playlists: an empty service list receives ours, and a matching
			// one replaces ours so both screens share one instance.
			if ((playlist != null) && (audioService != null)) {
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Play the service's playlist so that repeat/shuffle is consistent
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					// The adapter must point at the adopted instance too, or rows would show a
					// list the service no longer plays.
					final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// An explicit track from the launch intent wins over the generic first-track
				// request; both flags are cleared so autoplay happens only once per launch.
				if (autoPlayTrack >= 0) {
					// Play the specified track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Play the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

	 	public final void onServiceDisconnected(ComponentName cn)
		{
	        // Only the flag is cleared; audioService still refers to the last service until
	        // onDestroy nulls it.
	        serviceBound = false;
		}
	};


	/**
	 * Handles binding to the cache service used for downloads, progress and cached-file checks.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	 	public final void onServiceConnected(ComponentName cn, IBinder binder)
		{
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
	        cacheBound = true;

	        // Make sure we're using the audio_cache.dat file
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        // Runs after setCurrentFile, so the current file is already chosen when the
	        // activity-specific cache file is passed in.
	        audioCacheService.mergeAndDeleteCache("Radio194793_cache.dat");
		}

	 	public final void onServiceDisconnected(ComponentName cn)
		{
	        cacheBound = false;
	        // The loader is tied to the connection and is dropped with it.
	        cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, because blinkVisible toggles
	 * after every run. State broadcasts start it for Preparing, Stopped and Playing, and it is
	 * stopped on Paused and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second: shows the position on the seek bar when one is set and
	 * always in the time text, with -1 shown as "0:00". It only reposts itself while the service
	 * reports playing, so the chain ends on its own when playback stops.
	 */
	private Runnable positionPoller = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					seekBar.setProgress(position);

					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					// Example: a position of 65000 ms is formatted by TimeFormatter and the next
					// poll follows 1000 ms later.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionPoller, 1000l);
				}
				else {
					final int position = audioService.getPosition();

					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeView.postDelayed(positionPoller, 1000l);
				}
			}
		}
	};

	/**
	 * Transport and mode buttons. Play, pause and stop send intents to the bound service and do
	 * nothing while it is unbound. Previous and next go through the service only when it plays
	 * this list; otherwise they just move the local current index. The shuffle indicator toggles
	 * the order and the repeat indicator cycles through the modes.
	 */
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// Make sure shuffle / repeat state is up-to-date
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Starts at the list's current index, or at 0 when there is no playlist.
                i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (viewId == R.id.prev) {

			// Not playing this list: only the highlighted row moves and no playback starts.
			if (isPlayingPlaylist()) {
				final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffle and turns
			// it off.
			if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL)
				setPlaybackOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaybackOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the cycle is OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF.
			switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row tap; negative positions such as RecyclerView's -1 "no position" are ignored.
	 */
	@Override
    public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Marks the index as current, then sends the play intent with TRACK_INDEX when both the
	 * adapter row and the service exist. Without a service only the index changes. When unbound,
	 * the same intent is also used to bind, and the connection callback completes the update.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		final AudioItem selection = adapter != null ? adapter.getItem(index) : null;
		if ((selection != null) && (audioService != null))
		{
			// Make sure shuffle / repeat state is up-to-date
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(i);

            // Clearing the view makes updateNowPlaying look it up again and rewrite the title,
            // since it only sets the title when this field is null.
            statusView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	/**
	 * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the playlist position that
	 * onContextItemSelected decodes.
	 */
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			final boolean validIndex = playlist.isValidIndex(position);
			if (validIndex)
			{
				final AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info is offered only for items that exist; a null item still gets the
					// generic header and the other entries.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry also requires telephony, matching the check setRingtone makes
				// later.
				if ((ringtoneAllowed) && (hasTelephony()))
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

				if (notificationAllowed)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

				if (alarmAllowed)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

				if (shareAllowed)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes a context action: the group picks the action and the item id is the playlist index.
	 * Reaching the end after a break still returns true, so only an item id of -1 and unknown
	 * groups go to super.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int group = item.getGroupId();

		switch (group)
		{
		case 1:
			if (ringtoneAllowed)
			{
				// On Android M and later, changing system sounds needs WRITE_SETTINGS; without it
				// the user is asked first and the request is kept pending.
				if (canWriteSettings())
					setRingtoneWithPermission(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
				return true;
			}
			break;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
				return true;
			}
			break;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
				return true;
			}
			break;
		case 4:
			if (shareAllowed)
			{
				Intent intent = null;

				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						// Same text as the share option, built from this row's track.
						String sharedString = buildNowPlayingText(track);

						if (sharedString.length() == 0)
							sharedString = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedString);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6: // Track info
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					track.type.isLiveStream();
					// The progress dialog's onPrepareDialog reads pendingTrack and starts the
					// matching info loader.
					pendingTrack = track;
					showDialog(3);
				}
			}
			break;
		// Download-and-play: builds a PendingIntent for the audio service's PLAY action that
		// carries the track index, playlist id, manager prefix, optional title and a nested
		// PendingIntent that reloads the playlist file, and gives it to the cache service to fire
		// later.
		case 11: // Download and play when ready
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem(itemId);
				if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
				{
					// PendingIntents with equal intents are matched by request code, so fresh
					// IdGenerator codes keep each request separate from earlier ones.
					int notifyId = IdGenerator.next();
					final Playlist playlist = this.playlist;
					final String title = track.title;

					Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                            AudioService.class);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (playlist != null)
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
							Radio194793_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);

					Intent playlistLoadIntent = Radio194793_PlaylistManager.createLoadIntent(this, "Radio194793_playlist.json");
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

					final PendingIntent pi = PendingIntent.getService(this, notifyId, playIntent, 0);
					if (pi != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD service intent with AUTOPLAY set.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, pi);
						}
						else
						{
							final Context context = getApplicationContext();
							Intent i = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, context, AudioCacheService.class);
							i.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);

							i.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							i.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pi);
							startService(i);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					// A null PendingIntent still consumes the menu item after telling the user.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Download only, allowed for downloadable non-live items; AUTOPLAY false so nothing plays
		// when it finishes.
		case 12: // Download
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem(itemId);
				if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
				{
					if (audioCacheService != null)
					{
						audioCacheService.enqueueDownload(track.uri);
						return true;
					}

					final Context context = getApplicationContext();
					Intent i = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
							null, context, AudioCacheService.class);
					i.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);

					i.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
					startService(i);
					return true;
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs the bound cache service; otherwise nothing happens and the item is
			// still consumed.
			if (playlist != null && audioCacheService != null) {
				final AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		// Play and stream share one path; the service decides how to play the item.
		case 14: // Play
		case 15: // Stream
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: // Pause
			// Pause and stop only act when the service is playing this same list and the row is
			// playable, so they never touch another screen's playback.
			if ((audioService != null) && (playlist != null))
			{
				final boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

				if (matched && playlist.isPlayable(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					final Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
					startService(i);
					return true;
				}
			}
			break;
		case 17: // Stop
			if ((audioService != null) && (playlist != null))
			{
				final boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

				if (matched && playlist.isPlayable(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					final Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
					startService(i);
					return true;
				}
			}
			break;
		// Resets the stored position to 0. When the row belongs to the list the service plays,
		// playback stops first; otherwise only the cache record changes. Rows are refreshed only
		// if something was reset.
		case 18: // Reset playback position
			if ((audioService != null) && (playlist != null))
			{
				final boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean needsRefresh = false;
				if (matched && playlist.isPlayable(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					needsRefresh = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					needsRefresh = true;
				}

				if (needsRefresh)
				{
					final RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// The cached file is removed through the bound service, or through a DELETE intent when
		// the service is not bound.
		case 19: // Delete from cache
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track.uri);
						return true;
					}

					final Context context = getApplicationContext();
					Intent i = new Intent(
							"com.renbelix.narodnamuzika.AudioCache.action.DELETE",
							null,
							context,
							AudioCacheService.class
					);
					i.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
					startService(i);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds an event name from T, for example "radio_event"; callers in this class discard the
	 * value.
	 */
	private static String getEventName()
	{
		return (T.toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194793_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return T;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return appHelper.isReachable(Radio194793.this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the screen in a fixed order: inflate the controls, wire the buttons, prepare the
	 * list, restore saved state, read autoplay from a fresh launch, then choose the playlist
	 * source. If the playlist manager is idle, an expandable list is loaded from its JSON file and
	 * any other list is built at once from resources; if the manager is busy, only the flags are
	 * restored and the spinner resumes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(Radio194793.this);
		setToolbarTitle(R.string.Radio194793_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated root's own layout id, so later lookups of the controls by
			// id still find it.
			viewStub.setInflatedId(View.NO_ID);

			View v = viewStub.inflate();
			if (v == null)
				viewStub.setVisibility(View.GONE);
		}

		// Fields may already be set, so each button is looked up only when still null.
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Keeps a preset station index and only falls back to the default when none is set.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean trackInfoRequested;
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when state was saved counts as a track-info request.
			if (pendingTrack != null)
				trackInfoRequested = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoRequested = false;

		final Intent intent = getIntent();
		// Read only on a fresh launch, so recreating the activity does not replay the autoplay
		// request.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

        if (!Radio194793_PlaylistManager.isLoadingOrExpanding(Radio194793.this))
		{
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194793_track_types, R.array.Radio194793_track_files);
            // Expandable lists come from the JSON file through the manager, whose broadcast later
            // installs the list.
            if (playlistExpandable)
			{
				needRefresh = true;

				// The playlist is cached and available. Don't bother loading it again if the orientation changed...
				final long minAgeMilliseconds;
				// 86400000 ms is 24 hours, so a file younger than a day is reused; with track info
				// open or requested the age limit is 0.
				if (!showingTrackInfo && !trackInfoRequested)
					minAgeMilliseconds = 86400000L;
				else
					minAgeMilliseconds = 0l;

				loadPlaylist(minAgeMilliseconds);
			}
			else
			{
				// The four resource arrays are read in parallel, one entry per track: files,
				// titles, descriptions and types.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio194793.this);
				builder.path = "Radio194793/radio_playlist_586937_236164_194793";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(
						Radio194793.this,
						R.array.Radio194793_track_files,
						R.array.Radio194793_track_titles,
						R.array.Radio194793_track_descriptions,
						R.array.Radio194793_track_types);

				tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaybackOrder();
				tracksBuilder.repeatMode = RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				// The built list is available right away, so the rows are filled without waiting
				// for a broadcast.
				refreshPlaylistView();
			}
		}
		else
        {
            // Flags are recomputed only on a fresh launch; after recreation the saved values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194793_track_types, R.array.Radio194793_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio194793_PlaylistManager.isExpanding(Radio194793.this))
                startRefreshAnimation();
        }

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display disp = windowManager.getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// -1 makes applyToolbarTheme read the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Asks the playlist manager to load the JSON playlist file with the given age limit. The reply
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long minAgeMilliseconds)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.action.LOAD",
				null, Radio194793.this,
				Radio194793_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194793_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMilliseconds);
		startService(intent);
	}

	/**
	 * True only for non-null html that differs from lastBadHtml; a null URI therefore gets the
	 * basic info without a network fetch.
	 */
	private boolean isNewBadHtml(String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Ends a track-info fetch: it clears the loader and pending track at once, then on the main
	 * thread closes the progress dialog, fills the trackInfo fields and opens the info dialog.
	 * StreamInfo.empty() or null gives the title and description only.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoLoader = null;
		pendingTrack = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					String shoutcastInfo = "";
					String title;

					// This is an identity check against StreamInfo.empty(). Only that exact
					// instance takes the basic path.
					if ((info != null) && (info != StreamInfo.empty()))
					{
						// Example: item "Radio X" with song "Y" gives a title of "Radio X", two
						// line breaks, then "Y"; an empty song title leaves "Radio X".
						final String lineSep = System.getProperty("line.separator");

						final int descLen = info.getSongTitle().length();
						title = ((descLen > 0) ? item.title + lineSep + lineSep + info.getSongTitle() : item.title);

						final StringBuilder sb = new StringBuilder();

						// Status lines read online for any non-zero status, followed by current,
						// peak and maximum listener counts and the bitrate.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline))
								.append(lineSep);

						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(lineSep);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSep);

						sb.append(getString(R.string.metadata_bitrate, info.bitrate));

						shoutcastInfo = sb.toString();
					}
					else
					{
						title = item.title;
						shoutcastInfo = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so the dialog hides those sections for
					// this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info always opens scrolled to the top; only a recreated dialog restores
					// the saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog to fill; OK and
	 * cancel both clear showingTrackInfo so saved state does not reopen it. Dialog 3 is the
	 * indeterminate progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2: // Show track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the task and clears pendingTrack, so a late result is
					// dropped by the listener check.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state and its current index to the activity's private preferences. refreshPlaylistView
	 * scrolls back to listIndex; commit writes synchronously.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager == null)
			return;

		final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		final int listIndex = index != -1 ? index : 0;

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());

					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		// Paired with onRetainCustomNonConfigurationInstance, which sets it during configuration
		// changes.
		configChanging = false;
	}

	/**
	 * Fills the dialogs before each display. For dialog 2, each section (artist, album, year,
	 * stream statistics, description) shows its heading, divider and text only when its field is
	 * non-empty, and is hidden with GONE otherwise. For dialog 3, it starts the loader that
	 * matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case 2:	// Track info dialog
			// Nothing is filled when the dialog is not meant to be open or its view has not been
			// inflated.
			if (!showingTrackInfo || (trackInfoView == null))
				return;

			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					title.setText(trackInfoTitle);
				} else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}

			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);

				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);

				if (trackArtist != null)
				{
					trackArtist.setText(trackInfoArtist);
					trackArtist.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);

				if (artistLine != null)
					artistLine.setVisibility(View.GONE);

				if (trackArtist != null)
					trackArtist.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView content = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);

				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);

				if (content != null)
				{
					content.setText(trackInfoAlbum);
					content.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);

				if (albumLine != null)
					albumLine.setVisibility(View.GONE);

				if (content != null)
					content.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (year != null)
				{
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (year != null)
					year.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastContent != null)
				{
					shoutcastContent.setText(trackInfoShoutcast);
					shoutcastContent.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastContent != null)
					shoutcastContent.setVisibility(View.GONE);
			}
			View infoHeading = trackInfoView.findViewById(R.id.description_heading);
			View infoLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (infoHeading != null)
					infoHeading.setVisibility(View.VISIBLE);
				if (infoLine != null)
					infoLine.setVisibility(View.VISIBLE);
				if (description != null)
				{
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
 						// Posted so the scroll runs after layout, when the text has its full
 						// height.
 						scrollView.post(new Runnable()
						{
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
				if (infoHeading != null)
					infoHeading.setVisibility(View.GONE);
				if (infoLine != null)
					infoLine.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}
			break;
		case 3: // Get track info progress dialog
			// Picks a loader: a live stream with new html uses StreamInfoTask, an asset uses
			// AssetInfoTask on its file descriptor, and anything else uses RemoteInfoTask on its
			// URI. With no pending item the dialog is just removed.
			final AudioItem info = pendingTrack;

			if (info == null)
			{
				// The removal is posted so it runs after this prepare call returns.
				if (handler != null)
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
						}
					});
				return;
			}

			// Proceed to load track info
			if (info.type.isLiveStream())
			{
				// A URI equal to lastBadHtml skips the fetch and shows basic info immediately.
				if (isNewBadHtml(info.uri))
				{
					pendingTrack = info;

					final TrackInfoTask.Listener loader = new TrackInfoTask.Listener()
					{
						public void onTrackInfo(final StreamInfo result)
						{
							// Results for any item other than the one still pending are ignored.
							if (pendingTrack != info)
								return;

							showTrackInfo(info, result);
						}
					};

					StreamInfoTask infoTask = new StreamInfoTask(loader);
					trackInfoLoader = infoTask;
					infoTask.execute(new String[] {info.uri});
				}
				else
				{
					// No new html, so just display the basic info
					showTrackInfo(info, StreamInfo.empty());
				}
				return;
			}

			pendingTrack = info;

			final TrackInfoTask.Listener loader = new TrackInfoTask.Listener()
			{
				public void onTrackInfo(final StreamInfo result)
				{
					if (pendingTrack != info)
						return;

					showTrackInfo(info, result);
				}
			};

			if (info.isAsset())
			{
				final AssetInfoTask infoTask = new AssetInfoTask(loader);
				trackInfoLoader = infoTask;
				try
				{
					String uri = info.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
					// folder uses the URI alone.
					String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;

					infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
				} catch (IOException e)
				{
					// If the asset cannot be opened, the fetch is abandoned and the basic info is
					// shown instead.
					e.printStackTrace();

					trackInfoLoader = null;
					pendingTrack = null;

					if (handler != null)
						handler.post(new Runnable()
						{
							public void run()
							{
								showTrackInfo(info, StreamInfo.empty());
							}
						});
				}
				return;
			}

			final RemoteInfoTask infoTask = new RemoteInfoTask(loader);
			trackInfoLoader = infoTask;

			infoTask.execute(new String[] {info.uri});
			break;
		}
	}

	/**
	 * Colours the transport icons and text. -1 reads the text colour from the toolbar theme, and
	 * any other value is used as given. activeColor starts as the text colour and becomes the
	 * theme's accent when the theme resolves. Icons are tinted with SRC_IN so only their shape
	 * takes the colour.
	 */
	private void applyToolbarTheme(int accentTextColor)
	{
		if (accentTextColor == -1)
		{
			final int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
			}
		}
		else
		{
			textColor = accentTextColor;
		}

		activeColor = textColor;

		final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			final Context activeThemeId = ThemeUtils.getThemedContext(this, themeResId);
			activeColor = ThemeUtils.getAccentColor(activeThemeId, textColor);
		}

		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(textColor);

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(textColor);

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Reloads the content ad into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * The share item is pinned to the action bar with its icon when sharing is visible, and
	 * removed otherwise. The refresh item stays only when needRefresh is set; finding it also lets
	 * a deferred spinner start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the task and nulling pendingTrack make any result arriving after destruction
		// get dropped.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingTrack = null;
		if (blinker != null)
			blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * True only when the service is bound and its playlist is the same as this screen's; title,
	 * button and broadcast updates all depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * statusText is kept so the title survives recreation through the saved state.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (statusView == null)
			statusView = (TextView) findViewById(R.id.track_title);

		if (statusView != null)
			statusView.setText(text);
	}

	private void setTimeText(String text) {
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);

		if (timeView != null)
			timeView.setText(text);
	}

	/**
	 * Pause shows and play hides only when the service is playing this list. Example: the service
	 * playing another screen's list leaves play visible and pause hidden here.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		final boolean myPlaylist = (isPlaying && isPlayingPlaylist());

		// Hide play if we're playing. Show if we're not
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (myPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Show pause if we're playing; hide if we're not
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (myPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls back to the
	 * saved row. Pending autoplay only starts when the service is stopped, or paused on a
	 * different list, so it never interrupts playback already running here.
	 */
	private void refreshPlaylistView()
	{
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio194793));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Sync up with whichever playlist is playing, if they're the same
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0) {
				// Play the specified track
				final boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (!matched)))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Play the first track in the list
				final boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (!matched)))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already done or in progress,
	 * binds the cache service, and registers the audio, ringtone and playlist receivers with the
	 * local broadcast manager. Each receiver is created only when its field is null, and onStop
	 * nulls them again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(Radio194793.this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// Bind to service
			final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// The filter matches the service's state, now-playing text, position, track and error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register for ringtone broadcasts
		if (ringtoneReceiver == null)
		{
			// Filters for the ringtone service's success and error actions.
			IntentFilter ringtoneFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Register for playlist broadcasts
		if (playlistReceiver == null)
		{
			// Filters for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
			IntentFilter playlistFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Catches up on any change that happened while stopped; without a bound service it returns
		// at once.
		updateNowPlaying();
	}

	/**
	 * Updates the display only for this screen's list. The title is written only while statusView
	 * is null, after playTrack or onStop cleared it, so text set by broadcasts is not overwritten.
	 * The time is shown and, while playing, the position poller is restarted.
	 */
	private void updateNowPlaying()
	{
		if (!isPlayingPlaylist())
			return;

		if (audioService.hasCurrentTrack())
		{
			if (statusView == null)
				setTitleText(audioService.getNowPlayingText());

			final int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			if ((audioService.isPlaying()) && (timeView != null))
			{
				// Removing first keeps only one poller chain, so positions are not updated twice a
				// second.
				timeView.removeCallbacks(positionPoller);
				timeView.postDelayed(positionPoller, 1000l);
			}
		}
		else
			setTimeText("0:00");

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Asks the playlist manager to build the list from the resource arrays and save it to the JSON
	 * file afterwards. A seed playlist carrying the path, modes and owner class is handed over
	 * through setCurrentPlaylist first. The reply is PLAYLIST_EXPANDED or ERROR, and the spinner
	 * runs until then.
	 */
	private void expandPlaylist()
    {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio194793_PlaylistManager.class);

	    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio194793.this);
	    builder.path = "Radio194793/radio_playlist_586937_236164_194793";
	    builder.expandMode = ExpandMode.AUTOMATIC;
	    builder.shuffleMode = getPlaybackOrder();
	    builder.repeatMode = RepeatMode.OFF;
	    builder.ownerClassName = getClass().getName();

	    Radio194793_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194793_track_files);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194793_track_titles);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194793_track_descriptions);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194793_track_types);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194793_playlist.json");
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// start a spinning animation in the content.
		startRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shuffle and repeat choices live in this named preferences file; list position uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. Otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the saved text is not a ShuffleMode name.
	 */
	private ShuffleMode getPlaybackOrder()
	{
		ShuffleMode result = null;
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
			result = ShuffleMode.valueOf(savedMode);

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Sets the order on both the local list and the service's list, so next and previous agree
	 * whichever copy is used, then persists it and shows the message.
	 */
	private void setPlaybackOrder(ShuffleMode shuffleMode, String statusMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = shuffleMode;

		final SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0))
			showToast(statusMessage);
	}

	/**
	 * Updates the service, the local list and the REPEAT_MODE preference, which PLAYLIST_LOADED
	 * applies to freshly loaded lists.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		final SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0))
			showToast(statusMessage);
	}

	/**
	 * Collapses the refresh action view and drops any deferred start request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshAnimating = false;
	}

	/**
	 * Without the menu item yet, only the request is recorded; onCreateOptionsMenu replays it once
	 * the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else
			refreshAnimating = true;
	}

	/**
	 * Handles the options menu; anything marked unhandled falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
		{
			// Saves the scroll position before the list is rebuilt, so the new rows can be
			// restored to it.
			savePlaylistPosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.share:
		{
			// Prefers the service's now-playing text unless it equals no_track, plus the current
			// item's shareable URI. Without a current service track it uses the local current
			// item, and as a last resort the station name.
			String sharedString = "";

			if ((audioService != null) && (audioService.hasCurrentTrack()))
			{
                String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					sharedString = getString(R.string.listening_to, title);

				final AudioItem streamTrack = audioService.getCurrentItem();
				if ((streamTrack != null) && (streamTrack.hasShareableUri()))
				{
					if (sharedString.length() > 0)
						sharedString += " ";

					sharedString += streamTrack.uri;
				}
			}
			else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
				sharedString = buildNowPlayingText(playlist.getCurrentItem());

			if (sharedString.length() == 0)
				sharedString = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedString);
			startActivity(intent);

			handled = true;
			break;
		}
		// These apply the order but report unhandled, so super also receives the item.
		case R.id.shuffle_mode_off:
			setPlaybackOrder(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
        case R.id.stop:
			if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
            handled = true;
            break;
		default:
			handled = false;
			break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type except NONE
	 * does.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing several
	 * messages.
	 */
	private void showToast(final String message)
	{
		if ((message == null) || (message.length() == 0))
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * On return to an expandable list, the ad is refreshed and the manager's last status decides
	 * the next step: EXPANDED expands again, SAVED reloads with the 24-hour age limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio194793_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
	 * only while the info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			// Remember where it is, even though it gets reset declaratively
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. When permission came
		// back, the pending ringtone request continues; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, clickListener)
				.setNegativeButton(R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, the rationale
	 * dialog or the system prompt is shown, using the group code 1 to 3 as the permission request
	 * code so onRequestPermissionsResult can map it back. If it is granted, the code maps to
	 * ringtone, notification or alarm and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio194793.this,
									new String[] {permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio194793.this,
						new String[] {permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		switch (requestCode)
		{
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Codes 1 to 3 match the context-menu groups. The track index comes from the pending fields,
	 * and both pending fields are cleared whatever the result.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * After confirmation, opens the system write-settings screen for this package with request
	 * code 50; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(	getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android M this permission is granted at install, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		final boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services, unregisters all three receivers and stops the poller. Cached
	 * view fields are dropped so they are looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && (!Radio194793_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
			timeView.removeCallbacks(positionPoller);

		statusView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.action.SAVE",
				null, this, Radio194793_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194793_playlist.json");
		Radio194793_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A title colour of -1 leaves the control bar background unchanged; the button colour goes to
	 * applyToolbarTheme, where -1 also means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int actionButtonColor)
	{
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			final LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null)
			{
				toolbar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(actionButtonColor);
	}

	// Aligns a newly loaded playlist with the one the audio service is playing
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Returns early without a service or list. When the service's list is a different instance
		// of the same playlist, the loaded list takes over the service's current index, or finds
		// the service's current item by item and then by URI when that index no longer matches. It
		// copies the playback state and hands the loaded list to the service; a service list for
		// another playlist is left untouched.
		if ((audioService == null) || (loadedPlaylist == null))
			return;

		final Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.prepare();
			if (!serviceList.isIdentical(playlist))
			{
				if (!serviceList.isSamePlaylist(loadedPlaylist))
					return;

				int currentIndex = serviceList.getCurrentIndex();
				if ((currentIndex == -1)
						|| (!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())))
				{
					final AudioItem active = audioService.getCurrentItem();

					if (active != null)
					{
						currentIndex = loadedPlaylist.indexOf(active);

						if (currentIndex == -1)
							currentIndex = loadedPlaylist.indexOfUri(active.uri);
					}
					else
						currentIndex = -1;
				}

				if (loadedPlaylist.isValidIndex(currentIndex))
					loadedPlaylist.setCurrentIndex(currentIndex);
			}

			loadedPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

    /**
     * Applies playlist manager results. LOADED and EXPANDED both install the manager's list, set
     * repeat and shuffle, sync with the service and refresh rows. NOT_LOADED falls back to
     * expanding, and ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the list is replaced, so it compares the service's list with
				// the old one.
				boolean isAudioPlaying = (audioService != null)	&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				// A freshly loaded list starts with the saved repeat mode (off when none is saved)
				// and with the current shuffle order, whatever state was saved in the file.
				final String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// Loaded lists take the saved repeat mode or OFF; expanded lists always start with
				// OFF.
				final RepeatMode repeatMode = (savedRepeat != null) ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaybackOrder();

				final Playlist loadedPlaylist = Radio194793_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up with the playlist being played
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylistFile();

					if (isAudioPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == PlaybackState.Paused)) {
						if (blinker != null)
							blinker.stop();
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as for LOADED, made before the new list replaces the old one.
				boolean isAudioPlaying = (audioService != null)	&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist loadedPlaylist = Radio194793_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)	{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up with the playlist being played
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (isAudioPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no list came back, so a failed expansion does not leave the
				// spinner running.
				stopRefreshAnimation();
			}
			else if (!"com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renbelix.narodnamuzika.Radio194793.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts reach this branch. valueOf throws for text that is not a
				// PlaylistStatus name.
				final String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		final int resId;
		switch (ringtoneType)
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has telephony. Each failure
	 * shows a toast and stops. On success the item, folder and type go to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {

			boolean diskReady = "mounted".equals(Environment.getExternalStorageState());
			if (!diskReady)
			{
				Toast.makeText(this,
						getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream())
			{
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
						.show();
				return;
			}

			boolean hasTelephony = hasTelephony();
			if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service resolves.
	 */
	private boolean cacheFileExists(String filePath)
	{
		return (audioCacheService != null)
				&& (filePath != null)
				&& (filePath.length() > 0)
				&& (new File(audioCacheService.getFilePath(filePath)).exists());
	}

/**
 * Background pass over the owner's playlist that reconciles cache records with the files on disk
 * and with current playback. owner must be set before execute, since every step reads it. The
 * result reports whether any record changed, and onPostExecute then refreshes the rows.
 */
final class CacheSyncTask extends AsyncTask
{
	Radio194793 owner;

	@Override
	protected final Object doInBackground(Object[] args)
	{
		boolean updated = false;

		final Playlist playlist = owner.playlist;
		if ((playlist != null) && (owner.audioCacheService != null))
		{
			final boolean downloadAllowed = NetworkState.isDownloadAllowed();

			if (owner.audioService != null)
			{
				// When the service is playing another list, AudioItem.empty() stands in for the
				// active item, so no row is treated as active.
				final boolean matches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

				final AudioItem active = matches ? owner.audioService.getCurrentItem() : AudioItem.empty();

				final int total = owner.playlist.size();

				for (int i = 0; (i < total) && !isCancelled(); i++)
				{
					final AudioItem item = owner.playlist.getItem(i);
					if (item == null)
						continue;

					final String uri = item.uri;

					final boolean isActiveItem = item.isSameAs(active);

					if (owner.audioCacheService.hasItem(uri)) {

						CacheItem cachedItem = owner.audioCacheService.getCacheItem(uri);

						if (cachedItem.downloaded) {
							// We once knew the item was downloaded to this device. Check to make sure it still is.
							final boolean cacheFileFound = owner.cacheFileExists(cachedItem.fileName);

							// A record marked downloaded whose file is gone loses the downloaded
							// flag.
							if (!cacheFileFound) {
								owner.audioCacheService.setDownloaded(uri, false);
								updated = true;
							}
						} else if (cachedItem.state == CacheState.DOWNLOADED) {
							// A record in DOWNLOADED state without the flag gets the flag if the
							// file exists, or falls back to NONE if it does not.
							final boolean cacheFileFound = owner.cacheFileExists(cachedItem.fileName);

							if (cacheFileFound)
								owner.audioCacheService.setDownloaded(uri, true);
							else
								owner.audioCacheService.setStatus(uri, CacheState.NONE);

							updated = true;
						}

						CacheState cacheState = cachedItem.state;

						// While downloads are allowed, queued downloadable non-live items are queued again.
						if (downloadAllowed && (cacheState == CacheState.QUEUED))
						{
							if ((item.isDownloadable()) && (!item.type.isLiveStream()))
								owner.audioCacheService.enqueueDownload(item.uri);
						}
						else if ((cacheState == CacheState.PLAYING)
								|| (cacheState == CacheState.STREAMING))
						{
							// A row still marked playing or streaming that is not the active item
							// of this list is set to STOPPED, so at most one row appears active.
							if (!(matches && (isActiveItem)))
							{
								owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
								updated = true;
							}
						}
					}

					// The active row takes its state from the service: STREAMING or PLAYING while
					// playing, PAUSED when paused; any other state leaves the record and the
					// result unchanged.
					if ((matches) && (isActiveItem))
					{
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming())
								owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
							else
								owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
						}
						else if (owner.audioService.isPaused())
							owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
						else
							continue;

						updated = true;
					}
				}
			}
			else
			{
				// Without the audio service, only the downloaded flags and files are reconciled;
				// playback states are left alone.
				final int total = owner.playlist.size();

				for (int i = 0; (i < total) && !isCancelled(); i++)
				{
					final AudioItem item = owner.playlist.getItem(i);
					if (item == null)
						continue;

					final String uri = item.uri;

					if (owner.audioCacheService.hasItem(uri)) {

						CacheItem cachedItem = owner.audioCacheService.getCacheItem(uri);

						if (cachedItem.downloaded) {
							// We once knew the item was downloaded to this device. Check to make sure it still is.
							if (owner.cacheFileExists(cachedItem.fileName))
								continue;

							// Reached only when the file is missing; found files skip via
							// continue.
							owner.audioCacheService.setDownloaded(uri, false);
						} else {
							if (cachedItem.state != CacheState.DOWNLOADED)
								continue;

							if (owner.cacheFileExists(cachedItem.fileName))
								owner.audioCacheService.setDownloaded(uri, true);
							else
								owner.audioCacheService.setStatus(uri, CacheState.NONE);
						}

						updated = true;
					}
				}
			}
		}
		else if (owner.playlist != null)
		{
			AudioCacheService cache = owner.audioCacheService;
		}

		return new Boolean(updated);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		// A cancelled task or an unchanged cache leaves the rows alone.
		final boolean changed = ((Boolean)result).booleanValue();

		if ((isCancelled()) || (!changed))
			return;

		if (owner.recycler != null)
		{
			final RecyclerView.Adapter adapter = owner.recycler.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected final void onCancelled()
	{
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
	 * Applies audio service broadcasts to the controls, ignoring them all unless the service is
	 * playing this screen's list. State changes update the buttons, blinking and title, then
	 * refresh the rows; position, now-playing text and error broadcasts update the text fields.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignore broadcasts if we're not playing the current playlist
			if (!isPlayingPlaylist())
				return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is not a PlaybackState name.
				switch (PlaybackState.valueOf(state))
				{
                case Preparing:
                {
                    // Preparing counts as playing for the buttons and resets the seek bar and time
                    // to zero.
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());

                    updatePlayButtons(true);

                    if ((blinker != null) && (timeView != null)) {
                        blinker.start();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setTimeText("0:00");

                    break;
                }
                case Stopped:
				{
					// The seek bar is only looked up here, so before the first Stopped broadcast
					// the other paths update only the time text.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");

					updatePlayButtons(false);

					if ((blinker != null) && (timeView != null)) {
						blinker.start();
						timeView.setVisibility(View.VISIBLE);
					}

					// A stopped player blanks the title unless it already shows no_track.
					if ((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track))))
						setTitleText("");

					break;
				}
				case Playing:
				{
					updateNowPlaying();

					// Set the play / pause buttons to the right state
					updatePlayButtons(true);

					if ((blinker != null) && (timeView != null)) {
						blinker.start();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused:
				{
					// Set the play / pause buttons to the right state
					updatePlayButtons(false);
					if (blinker != null)
						blinker.stop();

					break;
				}
				default:
					break;
				}

				// Row states such as playing or paused depend on the service state, so every state
				// change redraws the list.
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position comes from the broadcast itself, with 0 when the extra is
					// missing.
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped becomes a blank title, unless the title already shows no_track, so a
				// stopped player shows no stale song.
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				if ((status == null) || (status.length() == 0))
					status = getString(R.string.no_track);
				else if ((audioService != null)
						&& (audioService.getState() == PlaybackState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track))))
					status = "";

				setTitleText(status);

				return;
			}

			// Only ERROR broadcasts reach this branch, and their message, when present, replaces
			// the title.
			if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}
}
