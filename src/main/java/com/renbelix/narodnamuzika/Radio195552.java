/*
 * Runs one radio station's track list: it shows the tracks, drives a shared AudioService for
 * playback, and uses AudioCacheService for downloads and cached files. The track list is loaded
 * from a saved JSON file or expanded from resource arrays by Radio195552_PlaylistManager, and the
 * result comes back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns
 * playback broadcasts into updates of the title, elapsed time, play/pause buttons and list rows.
 * onStart binds both services and registers the receivers, and onStop saves state and undoes all
 * of that, so the fields tied to services and receivers are only valid between those two calls.
 * Row context menus add track info lookups, setting a track as ringtone, notification or alarm
 * sound through a two-step permission flow, sharing, and cache actions.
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

/**
 * Passes itself to PlaylistAdapter as the click and context-menu listener in
 * refreshPlaylistAdapter, and as the OnClickListener of the play, pause and stop buttons wired in
 * onCreate.
 */
public class Radio195552 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {	
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop unbinds; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true only in cacheConnection.onServiceConnected and false in onServiceDisconnected
     * or onStop, so it tracks a live connection rather than a pending bind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its doInBackground loop checks isCancelled on each track,
     * so a cancel ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view; captured in onSaveInstanceState while
     * the dialog shows and reapplied in onPrepareDialog after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of the track info dialog; showTrackInfo fills them,
     * onPrepareDialog renders them, and they pass through instance state so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is wanted or running; onPrepareDialog starts the lookup
     * for it, and it is saved as "GettingTrackInfo" so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned StreamInfo.empty(); isNewBadHtml compares
     * against it so that stream is not fetched again. It is volatile because the lookup listener
     * may run on a thread other than the one that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from Radio195552_PlaylistManager (load, expand, save) rather
     * than being built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service connects; onServiceConnected and
     * refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean playFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh began before the options menu existed; onCreateOptionsMenu then shows the
     * refresh progress as soon as the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader playerType;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and the share text falls back to that station's name.
     */
    int stationIndex = -1;
    /**
     * The pending sound kind (1 ringtone, 2 notification, 3 alarm) and track index carried across
     * the permission dialogs and system screens; -1 in both means nothing pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType audioPlayerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so each new message replaces its text instead of
     * creating another toast.
     */
    private Toast toast = null;
    /**
     * Defaults that last until applyThemeColors replaces them from the theme or the toolbar
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once playerConnection connects; serviceBinding marks a bind already
     * requested, so onStart does not bind twice while the connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: the blinker's runnable applies it and then flips it.
     */
    private boolean progressBlinkOn = false;
    /**
     * Built while the activity is being created, so its posts run on the UI thread; the lookup
     * paths post through it to touch dialogs from possibly other threads.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter, whichever can act first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the one the
     * service already holds before any autoplay is honoured.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder rawBinder)
    	{
    		// The binder carries a reference to the service, and get() can return null, so the
    		// steps below check audioService again.
    		audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
    		serviceBound = true;

    		// Brings title, time and buttons up to date before the playlist swap, so the screen
    		// reflects what the service is already doing.
    		syncPlayerState();

    		// onStop stops the blinker; this restarts it when the service is paused on this
    		// playlist, so the elapsed time blinks again after returning.
    		if (audioService != null
    			&& isPlayingThisPlaylist()
    			&& audioService.getState() == AudioService.PlaybackState.Paused)
    		{
    			if (progressBlinker != null) progressBlinker.start();
    		}

    		if (playlist != null && audioService != null)
    		{
    			Playlist servicePlaylist = audioService.getPlaylist();

    			// A non-empty service playlist judged the same as ours is adopted as the shared
    			// instance, so current index and state are not kept twice. An empty or missing one
    			// is replaced with ours. A non-empty but different one is left alone.
    			if (servicePlaylist != null && servicePlaylist.size() != 0)
    			{
    				if (playlist.isSamePlaylist(servicePlaylist))
    				{
    					playlist = servicePlaylist;
    					// The same player type value 3 is set on the service and sent as
    					// PLAYER_TYPE throughout this class.
    					audioService.playerType = 3;
    					// Stops the service from starting playback on its own after receiving the
    					// playlist; playback starts only through the explicit play requests below.
    					audioService.setAutoStart(false);

    					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    					if (adapter != null) adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			else
    			{
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoStart(false);
    			}

    			// An autoplay track from the launch intent wins over playFromStart, and both are
    			// cleared so a later reconnect does not start playback again.
    			if (autoPlayTrack >= 0)
    			{
    				playTrack(autoPlayTrack);

    				autoPlayTrack = -1;
    				playFromStart = false;
    				return;
    			}

    			if (playFromStart)
    			{
    				playTrack(0);

    				playFromStart = false;
    			}
    		}
    	}

    	@Override    	
        public final void onServiceDisconnected(ComponentName className) 
    	{
    		serviceBound = false;
    	}
    };

    /**
     * Connection to AudioCacheService; once connected, the context menu and CacheSyncTask call the
     * service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder rawBinder)
    	{
    		audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
    		cacheBound = true;
    		// Selects the shared cache file first, then merges this station's own cache file into
    		// it and deletes that file.
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.mergeAndDeleteCache("Radio195552_cache.dat");
    	}

    	@Override    	
        public final void onServiceDisconnected(ComponentName className) 
    	{
    		cacheBound = false;
    		// Drops the loader along with the connection, since it belongs to the cache service.
    		playerType = null;
    	}
    };

    /**
     * Blinks the elapsed-time text while playback is paused; each tick flips its visibility.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// Sets visibility from the old phase and then flips it, so successive ticks
				// alternate VISIBLE and INVISIBLE.
				timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}});

    /**
     * Self-rescheduling progress loop: each run shows the service position and posts itself again
     * after 1000 ms only while the service is playing, so the loop ends when playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// A position of -1 means the service has no position yet; the time text then
					// shows "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The seek bar's own queue is used when a seek bar exists, otherwise the
						// time view's, so onStop and syncPlayerState must remove callbacks from
						// the matching view.
						seekBar.postDelayed(this, 1000L);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}};

    /**
     * Builds share text for one item: title followed by a bracketed list of the non-empty artist,
     * album and year, then the shareable uri. Example: title "Song", artist "A", no album, year
     * "1999", shareable uri "u" gives "Song (A, 1999) u". With no title only the uri is used, and
     * the result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlayingText = "";

        if (currentItem != null)
        {
            String newTitle = currentItem.title;

            if (newTitle != null && newTitle.length() > 0)
            {
                String newArtist = currentItem.artist;
                String newAlbum = currentItem.album;
                String newYear = currentItem.year;

                boolean hasArtist = (newArtist != null && newArtist.length() > 0);
                boolean hasAlbum = (newAlbum != null && newAlbum.length() > 0);
                boolean hasYear = (newYear != null && newYear.length() > 0);

                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and the entries are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    newTitle += " (";

                    if (hasArtist)
                    {
                        newTitle += newArtist;

                        if (hasAlbum)
                        {
                            newTitle += ", " + newAlbum;
                        }

                        if (hasYear)
                        {
                            newTitle += ", " + newYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        newTitle += newAlbum;

                        if (hasYear)
                        {
                            newTitle += ", " + newYear;
                        }
                    }
                    else if (hasYear)
                    {
                        newTitle += newYear;
                    }

                    newTitle += ")";
                }

                // Only a uri the item reports as shareable is appended, after a single space.
                if (currentItem.hasShareableUri())
                {
                    if (newTitle.length() > 0)
                    {
                        newTitle += " ";
                    }

                    newTitle += currentItem.uri;
                }

                nowPlayingText = newTitle;
            }
            else
            {
                String url = currentItem.uri;

                if (url != null && url.length() > 0)
                {
                	nowPlayingText = currentItem.uri;
                }
            }
        }

    	return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sound kinds 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. With storage permission already granted the sound is set at once; otherwise the
     * system request is made with the sound kind as its request code.
     */
    private void requestRingtonePermission(int ringtoneType, int index)
    {
    	// pendingPermissionRequest holds the sound kind and pendingTrackIndex holds the track
    	// index. onRequestPermissionsResult and onActivityResult depend on this exact pairing.
    	pendingPermissionRequest = ringtoneType;
    	pendingTrackIndex = index;

        // Runs only after canWriteSettings is true, either from the context menu or from
        // onActivityResult after the write-settings screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	   == PackageManager.PERMISSION_GRANTED)
        {
        	switch (ringtoneType)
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
        	}

        	// The request finished synchronously, so the pending pair is cleared at once.
        	pendingPermissionRequest = -1;
        	pendingTrackIndex = -1;
        }
        else
        {
            // True when the user has denied the permission before without choosing not to be asked
            // again; an explanation dialog is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingPermissionRequest still holds the sound kind
                                        // here, so the request code matches one of the
                                        // PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_* cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio195552.this,
                                        		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        		pendingPermissionRequest);
                                        break;
                                    }

                                    // Declining or dismissing the explanation abandons the
                                    // request, so the pair is cleared and no later callback acts
                                    // on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                    	pendingPermissionRequest = -1;
                                    	pendingTrackIndex = -1;
                                    	break;
                                    }

                                    default:
                                    {
                                    	pendingPermissionRequest = -1;
                                    	pendingTrackIndex = -1;
                                    	break;
                                    }
								}
							}
            			},
            			new DialogInterface.OnCancelListener() {
            				@Override
            				public final void onCancel(DialogInterface dialog) 
            				{
            					pendingPermissionRequest = -1;
            					pendingTrackIndex = -1;
            				}});
            }
            else
            {
                // Request code 1, 2 or 3; onRequestPermissionsResult reads pendingTrackIndex to
                // know which track to use.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                		ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the parameter is sent as
     * the max-age extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and callers pass one day (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long minTimeMillis)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.LOAD", null, this,
        		Radio195552_PlaylistManager.class);
        
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195552_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", minTimeMillis);

        startService(intent);
    }

    /**
     * Fills the track info fields from an item and an optional lookup result, then shows the info
     * dialog. Work is posted to the handler because lookup listeners may call in from off the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
    	// Cleared first so onSaveInstanceState no longer records a lookup in progress and a
    	// recreated activity does not restart it.
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;

    	if (handler != null)
    	{
    		handler.post(new Runnable() {

				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// a fresh one for the next lookup.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// StreamInfo.empty() is compared by identity. It serves as the shared "no
					// info" result, so only that instance counts as empty.
					if (trackInfo == null || trackInfo == StreamInfo.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune".
						String crlf = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + crlf + crlf + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// Five lines: online or offline from a non-zero status, current and unique
						// listeners, peak listeners, max listeners and bitrate, each formatted by
						// its own string resource.
						trackInfoShoutcast =
							  getString(trackInfo.status != 0 ?
							    R.string.metadata_status_online : R.string.metadata_status_offline)
							  + crlf
							  + getString(R.string.metadata_current_listeners,
									  trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
						      + getString(R.string.metadata_peak_listeners,
						    		  trackInfo.peakListeners) + crlf
						      + getString(R.string.metadata_max_listeners,
						    		  trackInfo.maxListeners) + crlf
						      + getString(R.string.metadata_bitrate,
						    		  trackInfo.bitrate);
					}

					// Lookups here never supply artist, album or year, so these are emptied and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					// A new result starts scrolled to the top; only a saved offset from
					// onSaveInstanceState restores a position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog creates the dialog once through onCreateDialog and then fills it
					// in onPrepareDialog on every show.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}});
    	}
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * a separate object, then persists it as PLAYLIST_MODE, where getPlaylistMode reads it first.
     * The toast is skipped for a null or empty message, which the options menu passes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null
            && toastMessage.length() > 0) 
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode; the saved REPEAT_MODE is applied to a newly
     * loaded playlist in PlaylistManagerReceiver, while an expanded playlist always starts with
     * OFF.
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

        SharedPreferences settings = getPlayerPreferences();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) 
        {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener handles OK and Cancel, and callers tell them apart by the which
     * argument; the cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onConfirmListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(R.string.ok, onConfirmListener)
    			.setNegativeButton(R.string.cancel, onConfirmListener)
    			.setOnCancelListener(onCancelListener);

    	AlertDialog confirmationDialog = builder.create();

    	confirmationDialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise. playing is
     * forced false when the service holds a different playlist, so this screen never shows pause
     * for another station's playback.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            // Buttons are looked up lazily because the controls come from a ViewStub inflated in
            // onCreate.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so it is
     * treated as already known to fail.
     */
    private boolean isNewBadHtml(String url)
    {
    	return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Stores the pending pair, then asks the user to open the system screen that grants permission
     * to modify system settings. onActivityResult with request code 50 continues to
     * requestRingtonePermission once access is granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;

    	showConfirmDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                            	Intent writeSettingsIntent = new Intent(
                            			Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            	// A package: uri scopes the settings screen to this application.
                            	writeSettingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            	// Request code 50 must match the case in onActivityResult.
                            	startActivityForResult(writeSettingsIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                            	pendingPermissionRequest = -1;
                            	pendingTrackIndex = -1;
                            	break;
                            }

                            default:
                            {
                            	pendingPermissionRequest = -1;
                            	pendingTrackIndex = -1;
                            	break;
                            }
                        }
					}
    			},
    			new DialogInterface.OnCancelListener() {

    				@Override
    				public final void onCancel(DialogInterface dialog)
    				{
    					pendingPermissionRequest = -1;
    					pendingTrackIndex = -1;
    				}});
    }

    // Adopts the freshly loaded playlist into the audio service, keeping the service's current track.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist this does nothing; otherwise the service always ends
        // up holding newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Index recovery is needed only when the service playlist is not identical to this
                // screen's playlist; a service playlist that is not even the same list is left
                // untouched.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is reused only while it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri.
                    if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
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

                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies playback state so rows drawn from the new list show the same playing or
                // paused state as the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass a null message to mean no toast.
     */
    private void showToast(String message)
    {
        if (message != null
            && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; any other value is used directly. The
     * secondary color is the theme accent derived from that text color, and the result tints the
     * play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int activeColor)
    {
    	if (activeColor == -1)
    	{
            // When the theme attribute does not resolve (0), textColor keeps its previous value.
            int gtoolbarThemeAttrID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (gtoolbarThemeAttrID != 0)
            {
            	activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, gtoolbarThemeAttrID));
            	textColor = activeColor;
            }
    	}
    	else
    	{
    		textColor = activeColor;
    	}

    	secondaryTextColor = textColor;

        int gtoolbarThemeAttrID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (gtoolbarThemeAttrID != 0)
        {
        	secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, gtoolbarThemeAttrID), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
        {
        	playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
        {
        	pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playingTitle = (TextView) findViewById(R.id.track_title);

        if (playingTitle != null)
        {
        	playingTitle.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
        {
        	timeText.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);

        if (stopImage != null)
        {
        	stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
     * track, and for ringtones a cellular radio; each failure shows its own toast. On success
     * SetRingtoneService does the work, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String externalStorageStateInfo = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageStateInfo))
        {
            Playlist playlistLocal = playlist;

            if (playlistLocal != null)
            {
                AudioItem selectedItem =
                	  (playlistLocal.isValidIndex(index)) ? playlistLocal.getItem(index) :
                		  null;

                if (selectedItem != null)
                {
                	// Live streams have no file to copy, so they cannot become a sound.
                	if (selectedItem.type.isLiveStream())
                	{
                		Toast.makeText(this,
                			getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                		    Toast.LENGTH_LONG).show();
                	}
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                	else
                	{
                		Intent intent = new Intent(this, SetRingtoneService.class);
                		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
                		// The playlist folder goes with the item so the service can resolve a
                		// relative uri.
                		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlistLocal.folder);
                		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                		startService(intent);
                	}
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
        else
        {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        			getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and stores it; onStop does not clear it, but the view belongs to
     * this activity's layout.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
        	timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }

        if (timeCurrentView != null)
        {
        	timeCurrentView.setText(timeText);
        }
    }

    /**
     * Selects a track on the local playlist, hands the playlist to the service and sends a PLAY
     * intent carrying the index. The item comes from the adapter, so index is an adapter position,
     * and recyclerView must already exist from onCreate.
     */
    private void playTrack(int index)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(index);
    	}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) :
        	                           null;

        if (audioItem != null && audioService != null)
        {
    		audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

        	Intent intent = new Intent(audioService.getPlayAction(), null,
        			this, audioService.getClass());
        	intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
        	startService(intent);

        	// syncPlayerState sets the title only while trackTitleView is null, so clearing it
        	// makes the next sync show the new track's title.
        	trackTitleView = null;

        	// If the service was not bound, it binds with the same intent; onServiceConnected then
        	// runs syncPlayerState, so the method returns here.
        	if (!serviceBound)
        	{
        		serviceBinding = true;
        		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        		return;
        	}

        	syncPlayerState();
        }
    }

    /**
     * Also records the text as statusText, which onSaveInstanceState stores so onCreate can
     * restore the title after recreation.
     */
    private void setTrackTitle(String title)
    {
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
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and setAsSound only receives the three listed types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
    	int resourceID;

    	switch (ringtoneType)
    	{
    	    case RingtoneManager.TYPE_ALARM:

    	    	resourceID = R.string.alarm_sound;
    	    	break;

    	    case RingtoneManager.TYPE_NOTIFICATION:

    	    	resourceID = R.string.notification_sound;
    	    	break;

    	    case RingtoneManager.TYPE_RINGTONE:

    	    	resourceID = R.string.ringtone;
    	    	break;

    	    default:

    	    	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}

    	return getString(resourceID);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Radio195552_activity_title);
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

    /**
     * The parent class names come from a string-array resource, not from code.
     */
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

    /**
     * Reachability is decided by the shared static checker.
     */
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a pair is pending, the flow moves on to the storage permission
     * step; otherwise the pair is dropped. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50: // write settings

        		if (canWriteSettings())
        		{
        			if (pendingPermissionRequest != -1
        			    && pendingTrackIndex != -1)
        			{
        				requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
        			}
        		}
        		else
        		{
                   	pendingPermissionRequest = -1;
                   	pendingTrackIndex = -1;
        		}

        		break;
        }

    	super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the whole playlist and its current index to the service, or index 0 without a
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local selection and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
            		// The playlist is pushed before the PLAY intent so the service resolves
            		// TRACK_INDEX against this station's list.
            		audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                	Intent intent = new Intent(audioService.getPlayAction(), null,
                			this, audioService.getClass());
                	intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
                	intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                	startService(intent);

                	getEventName();
                	getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                	Intent intent = new Intent(audioService.getPauseAction(), null,
                			this, audioService.getClass());
                	startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                	Intent intent = new Intent(audioService.getStopAction(), null,
                			this, audioService.getClass());
                	startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
            	// isPlayingThisPlaylist is only true with a non-null audioService, so the service
            	// calls below are guarded.
            	if (isPlayingThisPlaylist())
            	{
                	Intent intent = new Intent(audioService.getPreviousAction(), null,
                			this, audioService.getClass());
                	startService(intent);
            	}
            	else if (playlist != null)
            	{
            		// Without the service, only the local current index moves, and
            		// notifyDataSetChanged redraws the rows so the highlight follows.
            		playlist.previous();

        	        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        	        if (adapter != null)
        	        {
        	            adapter.notifyDataSetChanged();
        	        }
            	}
            	else
            	{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (viewId == R.id.next)
            {
            	if (isPlayingThisPlaylist())
            	{
                	Intent intent = new Intent(audioService.getNextAction(), null,
                			this, audioService.getClass());
                	startService(intent);
            	}
            	else if (playlist != null)
            	{
            		playlist.next(Playlist.AdvanceReason.MANUAL);

        	        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        	        if (adapter != null)
        	        {
        	            adapter.notifyDataSetChanged();
        	        }
            	}
            	else
            	{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (viewId == R.id.indicator_shuffle)
            {
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Any mode other than SEQUENTIAL counts as on, so the next tap sets SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
            	// Without a playlist the cycle starts from OFF, so the first tap selects
            	// ONE_TRACK.
            	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            	switch (repeatMode)
            	{
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:

                        break;
            	}
            }
        }
    }

    /**
     * The menu item id is the row position set in onCreateItemContextMenu, and the group id
     * selects the action. A known group that breaks out without acting still reaches the final
     * return true, so only itemId -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        if (itemId != -1)
        {
        	int groupId = menuItem.getGroupId();

        	switch (groupId)
        	{
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup for pendingTrackInfoItem.
            case MENU_GROUP_GET_TRACK_INFO:

            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemId);

            		if (audioItem != null)
            		{
            			audioItem.type.isLiveStream();

            			pendingTrackInfoItem = audioItem;
            		    showDialog(DIALOG_GETTING_TRACK_INFO);
            		}
            	}

            	break;

            // Setting a sound needs two grants in order: modifying system settings, requested
            // first when missing, then external storage; kind 1 is the ringtone.
            case MENU_GROUP_RINGTONE:   
    			if (ringtoneEnabled)
    			{
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }

                    return true;
    			}

    			break;

    		case MENU_GROUP_NOTIFICATION_SOUND:   
    			if (notificationSoundEnabled)
    			{
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
    			}

    			break;

    		case MENU_GROUP_ALARM_SOUND:   
    			if (alarmSoundEnabled)
    			{
                    if (canWriteSettings())
                    {
                    	requestRingtonePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
    			}

    			break;

            case MENU_GROUP_SHARE :   

            	// Builds share text for the chosen row; an empty text would fall back to the
            	// station name.
            	if (shareEnabled)
            	{
                    Intent shareIntent = null;

            		if (playlist != null)
            		{
            			AudioItem audioItem = playlist.getItem(itemId);

            			if (audioItem != null)
            			{
            		        String nowPlayingText = buildNowPlayingText(audioItem);

            		        if (nowPlayingText.length() == 0) 
            		        {
            		        	nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            		        }

            		        shareIntent = new Intent(Intent.ACTION_SEND);
            		        shareIntent.setType("text/plain");
            		        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Prepares a PLAY intent for this track (index, player type, playlist id, manager
            // prefix, optional title, and a pending intent that reloads the playlist) and wraps it
            // in a PendingIntent that the cache service fires after the download. Each
            // PendingIntent gets a fresh IdGenerator request code so the two are not merged into
            // one.
            case AUDIO_CONTEXT_MENU_CREATE_CACHE:

            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemId);

            		if (audioItem != null && audioItem.isDownloadable()
            			&& !audioItem.type.isLiveStream())
            		{
                        int requestCode = IdGenerator.next();

                        int trackIndex = itemId;
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent startAudioServiceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                        		null, this, AudioService.class);
                        startAudioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        startAudioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                        	startAudioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                        			currentPlaylist.id);
                        }

                        startAudioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                        		Radio195552_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                        	startAudioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio195552_PlaylistManager.createLoadIntent(this,
                        		"Radio195552_playlist.json");

                        startAudioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                        	PendingIntent.getService(this, IdGenerator.next(),
                        		loadPlaylistIntent, 0));

                    	PendingIntent intentToRunOnDownloadFinished =
                        	PendingIntent.getService(this, requestCode, startAudioServiceIntent, 0);

                    	if (intentToRunOnDownloadFinished != null)
                        {
                        	// A bound cache service is called directly; otherwise a DOWNLOAD
                        	// intent with AUTOPLAY true starts the service and carries the same
                        	// pending intent.
                        	if (audioCacheService != null)
                        	{
                        		audioCacheService.download(audioItem.uri, false, true, intentToRunOnDownloadFinished);
                        	}
                        	else
                        	{
                        		Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                        				null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        		intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                        				intentToRunOnDownloadFinished);

                        		startService(intent);
                        	}

                        	getEventName();
                        	getActivityTitleForAnalytics();
                        }
                        else
                        {
                        	Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        			Toast.LENGTH_LONG).show();
                        }

        				return true;
            		}
            	}

            	break;

            case AUDIO_CONTEXT_MENU_ENQUEUE_DOWNLOAD:

            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemId);

            		// Only downloadable, non-live items can be queued; the bound service is used
            		// when present, otherwise a DOWNLOAD intent with AUTOPLAY false.
            		if (audioItem != null && audioItem.isDownloadable()
            			&& !audioItem.type.isLiveStream())
            		{
            			if (audioCacheService != null)
            			{
            				audioCacheService.enqueueDownload(audioItem.uri);

                            return true;
            			}
            			else
            			{
                    		Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                    				null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);

                    		startService(intent);

                    		return true;
            			}
            		}
            	}

            	break;

            case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:

            	// Cancelling requires the bound cache service; without it the event is still
            	// consumed by the final return true.
            	if (playlist != null && audioCacheService != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemId);

            		if (audioItem != null)
            		{
    					audioCacheService.cancelDownload(audioItem.uri);

    					return true;
            		}
            	}

            	break;

            case AUDIO_CONTEXT_MENU_PLAY:
            case 15: // also plays the selected track

            	playTrack(itemId);

            	getEventName();
            	getActivityTitleForAnalytics();
            	return true;

            case AUDIO_CONTEXT_MENU_PAUSE_PLAYBACK:

            	// True only when the service holds this playlist and the row is playable; the
            	// pause is sent to the service as a whole.
            	boolean isThisItemPlaying = (audioService != null && playlist != null
            	                             && (playlist.isSamePlaylist(audioService.getPlaylist())
            	                            	 && playlist.isPlayable(itemId)));
            	if (isThisItemPlaying)
            	{
            		audioService.playerType = 3;
                    audioService.setAutoStart(false);

    				Intent intent = new Intent(audioService.getPauseAction(), null,
    						this, audioService.getClass());
    				startService(intent);

    				return true;
            	}

            	break;

            case AUDIO_CONTEXT_MENU_STOP_PLAYBACK:

            	isThisItemPlaying = (audioService != null && playlist != null
            	                     && (playlist.isSamePlaylist(audioService.getPlaylist())
            		                 && playlist.isPlayable(itemId)));
            	if (isThisItemPlaying)
            	{
            		audioService.playerType = 3;
                    audioService.setAutoStart(false);

    				Intent intent = new Intent(audioService.getStopAction(), null,
    						this, audioService.getClass());
    				startService(intent);

    				return true;
            	}

            	break;

            case AUDIO_CONTEXT_MENU_RESET:

            	// Stops playback when this playlist is in the service, and in both branches resets
            	// the saved progress of the row's uri to 0 through the bound cache service, then
            	// redraws the list.
            	if (audioService != null && playlist != null)
            	{
                    isThisItemPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                         && playlist.isPlayable(itemId));

                    boolean updateNeeded = false;

                    if (isThisItemPlaying)
            		{
                		audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
            			    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        updateNeeded = true;
            		}
            		else if (audioCacheService != null)
            		{
            			audioCacheService.setProgress(playlist.getUri(itemId), 0);

            			updateNeeded = true;
            		}

                    if (updateNeeded)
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

            // Deletes the cached file directly through the bound service, or with a DELETE intent
            // when not bound.
            case AUDIO_CONTEXT_MENU_DELETE_CACHE:

            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemId);

            		if (audioItem != null)
            		{
            			if (audioCacheService != null)
            			{
    						audioCacheService.deleteCachedFile(audioItem.uri);

    						return true;
            			}
            			else
            			{
            				Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
            						null, getApplicationContext(), AudioCacheService.class);

            				intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);

            				startService(intent);

            				return true;
            			}
            		}
            	}

            	break;

            default:

                return super.onContextItemSelected(menuItem);
        	}
        }
        else return super.onContextItemSelected(menuItem);

        return true;
    }

    /**
     * Builds the controls and list, restores saved state, reads autoplay from a fresh launch, then
     * obtains the playlist. An expandable playlist is loaded by the manager service unless the
     * service is already busy; a plain one is built from resource arrays right here. Ads, volume
     * stream and colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195552_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id declared in radio_controls instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);

        	View inflated = stub.inflate();

        	if (inflated == null)
        	{
    	        stub.setVisibility(View.GONE);
        	}
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so layout passes can skip measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
        	// Keys read here must match those written in onSaveInstanceState.
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

        	if (pendingTrackInfoItem != null)
        	{
        		// A saved pending item means a lookup was running, so it counts as track info in
        		// progress even if the dialog was not yet showing.
        		trackInfoPending = true;
        	}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text shown before recreation, such as an error message or the
            // current track.
            if (statusText != null)
            {
            	setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Only on a fresh launch, so recreation after rotation does not start playback again.
        if (intent != null && savedInstanceState == null)
        {
        	autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        	intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playFromStart = false;

        if (!Radio195552_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, 
        		      R.array.Radio195552_track_types,
        			  R.array.Radio195552_track_files);

        	if (playlistExpandable)
        	{
        		needRefreshAction = true;

            	// With no track info dialog involved, a saved file up to one day old
            	// (24*60*60*1000 = 86,400,000 ms) is accepted; otherwise 0 is passed as the max
            	// age.
            	long minValidTime = (!showingTrackInfo && !trackInfoPending) ?
            			24 * 60 * 60 * 1000L : 0L;

        		loadPlaylist(minValidTime);
        	}
        	else
        	{
        		// Non-expandable lists are built here from resource arrays, with the saved shuffle
        		// mode and repeat OFF, and shown at once.
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        		expander.path = "Radio195552/radio_playlist_586937_236164_195552";
        		expander = expander.withResources(this, 
           		     R.array.Radio195552_track_files,
            		 R.array.Radio195552_track_titles,
            		 R.array.Radio195552_track_descriptions,
            		 R.array.Radio195552_track_types);
        		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        		expander.shuffleMode = getPlaylistMode();
        		expander.repeatMode = Playlist.RepeatMode.OFF;
        		expander.ownerClassName = getClass().getName();

        		playlist = expander.build();

        	    refreshPlaylistAdapter();
        	}
        }
        else
        {
        	// While the manager is busy, the loading or expanding result arrives later through
        	// PlaylistManagerReceiver; only the refresh flags are set here, and only on a fresh
        	// start since a restore brings them back.
        	if (savedInstanceState == null)
        	{
            	playlistExpandable = Playlist.isExpandable(this, 
          		      R.array.Radio195552_track_types,
         			  R.array.Radio195552_track_files);
            	needRefreshAction = playlistExpandable;
        	}

        	if (Radio195552_PlaylistManager.isExpanding(this))
        	{
        	    // Shows refresh progress, or defers it through startProgressWhenReady until the
        	    // options menu exists.
        	    updateRefreshItem();
        	}
        }

        // Volume keys then adjust the music stream instead of the ringer while this screen is
        // visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

	    AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_GETTING_TRACK_INFO is a cancellable progress spinner; DIALOG_TRACK_INFO is an alert
     * with the audio_track_info view, whose fields onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
    	switch (dialogId)
    	{
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
                    public final void onCancel(DialogInterface dialog)
                    {
    					// Cancelling the spinner stops the running lookup and clears the pending
    					// item so it is neither saved nor restarted.
    					if (trackInfoTask != null)
    					{
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
                    }});

                return dialog;
            }

            case DIALOG_TRACK_INFO:

    			// The inflated view is kept in a field because onPrepareDialog and
    			// onSaveInstanceState read rows and scroll offset from it.
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        			.setTitle(R.string.track_info_dialog_title)
        			.setView(trackInfoView)
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear showingTrackInfo, so the dialog is not
							// reshown after recreation.
							showingTrackInfo = false;
						}})
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}});

				return builder.create();

    		default:

    			return super.onCreateDialog(dialogId);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when visible and removed from
        // the menu otherwise.
        if (shareMenuVisible)
        {
    		MenuItem item = menu.findItem(R.id.share);

            if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    		if (item != null)
    		{
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        item.setIcon(R.drawable.ic_share_black_24dp);
    		}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; if a refresh began before the menu
        // existed, its progress view is shown now.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
            	updateRefreshItem();
            }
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
    	// Reloads the content ad into the same layout used in onCreate.
    	super.onDelayedAdLoad();

	    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

	    AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running lookup and drops the service reference; the service bindings themselves
     * are released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

    	pendingTrackInfoItem = null;
    	audioService = null;

    	super.onDestroy();
    }

    /**
     * Repeat items count as handled only with a playlist; shuffle items and unhandled repeat items
     * are also passed to super. Refresh saves the list position, then re-expands the playlist from
     * resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:

             	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
            	
            case R.id.shuffle_mode_off:
            	
            	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            	
            case R.id.repeat_mode_off:
            	
            	if (playlist != null)
            	{
            		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

            		setRepeatMode(repeatMode, null);
            		handled = true;
            	}

            	break;

            case R.id.repeat_mode_single:

            	if (playlist != null)
            	{
            		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

            		setRepeatMode(repeatMode, null);
            		handled = true;
            	}

            	break;

            case R.id.repeat_mode_all:

            	if (playlist != null)
            	{
            		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

            		setRepeatMode(repeatMode, null);
            		handled = true;
            	}

            	break;

            case R.id.refresh:
            	
            	// Saves the scroll position first so refreshPlaylistAdapter can scroll back after
            	// the expanded list arrives.
            	savePlaylistState();
            	expandPlaylist();
            	
            	getEventName();
            	getActivityTitleForAnalytics();
            	
            	return true;

            case R.id.stop:

                if (audioService != null)
                {
                	Intent intent = new Intent(audioService.getStopAction(), null,
                			                   this, audioService.getClass());
                	startService(intent);
                }

            	return true;

            case R.id.goto_current_track:		

    			// Always shows the no-current-track toast.
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			
    			return true;

            // The share text prefers the service's current title, skipping the no_track
            // placeholder, and appends the current url. Without a service track it uses the local
            // current item. If the text is still empty, it falls back to the station name for
            // stationIndex.
            case R.id.share:

            	String nowPlayingText = "";

        		if (audioService != null && audioService.hasCurrentTrack())
        		{
        			String newTitle = audioService.getNowPlayingText();

        			if (newTitle != null 
        				&& newTitle.length() > 0
        				&& !newTitle.equals(getString(R.string.no_track)))
        			{
        				nowPlayingText = getString(R.string.listening_to, newTitle);
        			}

        			AudioItem currentItem = audioService.getCurrentItem();

        			if (currentItem != null
        				&& currentItem.hasShareableUri())
        			{
                        if (nowPlayingText.length() > 0)
                        {
                        	nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
        			}
        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1)
        		{
    		        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        		}

        		// Fallback example: with no usable track text, the station at stationIndex is
        		// named through the listening_to format.
        		if (nowPlayingText.length() == 0) 
        		{
        			nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        		}

        		Intent intent = new Intent(Intent.ACTION_SEND);

        		intent.setType("text/plain");
        		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

             	return true;
        }

        if (!handled)
        {
            return (super.onOptionsItemSelected(item));
        }

        return handled;
    }

    /**
     * Saves list position, playback state and current index on every pause, so
     * refreshPlaylistAdapter can restore the scroll position.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();

        savePlaylistState();

    	retainingConfig = false;
    }

    /**
     * For DIALOG_TRACK_INFO it fills each row and hides the heading, line and text of any empty
     * field. For DIALOG_GETTING_TRACK_INFO it starts the lookup suited to the pending item: a
     * stream query, an asset read, or a remote query.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

    	switch (id)
    	{
    	    case DIALOG_TRACK_INFO:
    	    	
    	    	if (this.showingTrackInfo && trackInfoView != null)
    	    	{
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = ((TextView) trackInfoView.findViewById(R.id.title_text));

                    if (textView != null)
                    {
                    	// An empty title still shows a row, using the track_has_no_title text.
                    	if (trackInfoTitle != null 
                    		&& trackInfoTitle.length() > 0)
                    	{
                    		textView.setText(trackInfoTitle);
                    	}
                    	else
                    	{
                    		textView.setText(getString(R.string.track_has_no_title));
                    	}
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));

                    if (trackInfoArtist != null
                    	&& trackInfoArtist.length() > 0)
                    {
                    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    	
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoArtist);
                    		textView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else
                    {
                    	if (headingView != null) headingView.setVisibility(View.GONE);
                    	if (lineView != null) lineView.setVisibility(View.GONE);
                    	if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.album_text));

                    if (trackInfoAlbum != null
                    	&& trackInfoAlbum.length() > 0)
                    {
                    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    	
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoAlbum);
                    		textView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else
                    {
                    	if (headingView != null) headingView.setVisibility(View.GONE);
                    	if (lineView != null) lineView.setVisibility(View.GONE);
                    	if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.year_text));

                    if (trackInfoYear != null
                    	&& trackInfoYear.length() > 0)
                    {
                    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    	
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoYear);
                    		textView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else
                    {
                    	if (headingView != null) headingView.setVisibility(View.GONE);
                    	if (lineView != null) lineView.setVisibility(View.GONE);
                    	if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

                    if (trackInfoShoutcast != null
                    	&& trackInfoShoutcast.length() > 0)
                    {
                    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    	
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoShoutcast);
                    		textView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else
                    {
                    	if (headingView != null) headingView.setVisibility(View.GONE);
                    	if (lineView != null) lineView.setVisibility(View.GONE);
                    	if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.description_text));

                    if (trackInfoDescription != null
                    	&& trackInfoDescription.length() > 0)
                    {
                    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    	
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoDescription);
                    		textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; an earlier scroll would have no height to move within.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                scroll.post(new Runnable() {
                                   @Override
                                   public final void run()
                                   {
                                	   scroll.scrollTo(0, trackInfoScrollY);
                                   }});
                            }
                    	}
                    }
                    else
                    {
                    	if (headingView != null) headingView.setVisibility(View.GONE);
                    	if (lineView != null) lineView.setVisibility(View.GONE);
                    	if (textView != null) textView.setVisibility(View.GONE);
                    }
    	    	}

    	    	break;

    	    case DIALOG_GETTING_TRACK_INFO:

    	    	final AudioItem pendingItem = pendingTrackInfoItem;

    	    	if (pendingItem != null)
    	    	{
        	        // Live streams use StreamInfoTask unless their uri already failed, in which
        	        // case the empty result is shown at once with no network call.
        	        if (pendingItem.type.isLiveStream())
        	        {
        	            if (isNewBadHtml(pendingItem.uri))
        	            {
        	            	pendingTrackInfoItem = pendingItem;

        	                TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {

        						@Override
        						public final void onTrackInfo(StreamInfo trackInfo)
        						{
        							// Only the shared empty instance marks the uri as failing, so
        							// later requests for it skip the query.
        							if (trackInfo == StreamInfo.empty())
        							{
        	                    	    lastBadHtml = pendingItem.uri;
        							}

        							showTrackInfo(pendingItem, trackInfo);
        						}};

        	                StreamInfoTask streamTask = new StreamInfoTask(streamListener);

               	        	trackInfoTask = streamTask;

               	        	streamTask.execute(new String[] {pendingItem.uri});

               	        	break;
        	            }

        	        	showTrackInfo(pendingItem, StreamInfo.empty());

        	        	break;
        	        }

        	        pendingTrackInfoItem = pendingItem;

                   	TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

    					@Override
    					public final void onTrackInfo(StreamInfo trackInfo)
    					{
    						showTrackInfo(pendingItem, trackInfo);
    					}};

        	        // Assets are read through a file descriptor from the APK; other uris go to
        	        // RemoteInfoTask.
        	        if (pendingItem.isAsset())
        	        {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        trackInfoTask = assetTask;

                        try
                        {
                            String path = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder))
                            { 
                            	path = folder + "/" + path;
                            }

                	        // openFd throws IOException when the asset is missing or cannot be
                	        // opened as a descriptor, which the catch below handles.
                	        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                			// On failure the task is cleared and the empty result is shown, so the
                			// user still gets a dialog with the item's title and description.
                			e.printStackTrace();

                			trackInfoTask = null;
                			pendingTrackInfoItem = null;

                			if (handler != null)
                			{
                      	    	handler.post(new Runnable() {

        							@Override
        							public final void run()
        							{
        								showTrackInfo(pendingItem, StreamInfo.empty());
        							}});
                			}
                        }
        	        }
        	        else
        	        {
               	        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

               	        trackInfoTask = remoteTask;

               	        remoteTask.execute(new String[] {pendingItem.uri});
        	        }
    	    	}
        	    else
        	    {
            	    if (handler != null)
            	    {
        	    	    // With nothing pending, the spinner is removed through a post so the
        	    	    // removal runs after this prepare call returns.
        	    	    handler.post(new Runnable() {

        					@Override
        					public final void run()
        					{
        						removeDialog(DIALOG_GETTING_TRACK_INFO);
        					}});
            	    }
        	    }

    			break;

    	    default:

    	    	break;
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from requestRingtonePermission, and
     * pendingTrackIndex holds the track index. The pending pair is cleared after every result,
     * including a denial or an empty grantResults from a cancelled request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
    		int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:  

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:  

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:  

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }

    	pendingPermissionRequest = -1;
    	pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED manager status triggers another expansion and a
     * SAVED status reloads the file with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();

    	if (playlistExpandable)
    	{
            AdManager.refresh();

    	    PlaylistStatus playlistStatus = Radio195552_PlaylistManager.readStatus(this);

    	    if (playlistStatus == PlaylistStatus.EXPANDED)
    	    {
    	    	expandPlaylist();
    	    }
    	    else if (playlistStatus == PlaylistStatus.SAVED)
    	    {
            	long minReadTime = 24 * 60 * 60 * 1000L;

    	    	loadPlaylist(minReadTime);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);

        AudioItem pendingItem = pendingTrackInfoItem;

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);        	
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo
            && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless already bound or binding, binds
     * AudioCacheService, and registers the three local receivers once each, since onStop nulls
     * them. The final sync uses any service reference still held from an earlier binding;
     * otherwise onServiceConnected syncs later.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        audioPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound
            && !serviceBinding)
        {
        	serviceBinding = true;

    		Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
    				this, AudioService.class);
    		// The player type value 3 goes with the bind intent, matching the value set on the
    		// service elsewhere.
    		intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts handled by AudioServiceReceiver; they are local, so only this
            // app's senders reach it.
            IntentFilter filter = new IntentFilter(
            	"com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");

            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED"); 
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED"); 
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService started in setAsSound.
            IntentFilter filter = new IntentFilter(
            	"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Results of the manager service's load, expand and save requests.
            IntentFilter filter = new IntentFilter(
            	"com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlayerState();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds both services, unregisters the receivers and stops the progress loop and
     * blinker. Each step is undone in onStart, so the two must stay in step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
        	// Skipping the save while the manager is busy avoids sending a stale list in the
        	// middle of its own write.
        	if (!Radio195552_PlaylistManager.isSavingOrExpanding(this))
        	{
        	    savePlaylist();
        	}
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
        	unbindService(playerConnection);

        	serviceBound = false;
        	serviceBinding = false;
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

        // Removes any pending progress update so the loop does not run while the activity is
        // stopped.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

	    // Views are looked up again lazily on the next start.
	    trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (progressBlinker != null)
        {
            progressBlinker.stop();
            if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshProgress();
    }

    /**
     * -1 means no swatch color: the controls background is then left unchanged. primaryDark is
     * passed straight to applyThemeColors, so a -1 there falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark)
    {
        if (primary != -1)
        {
	        toolbarColor = primary;

	        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

	        if (linearLayout != null)
	        {
	        	linearLayout.setBackgroundColor(toolbarColor);
	        }
        }

    	applyThemeColors(primaryDark);
    }

    /**
     * Overridden with an empty body, so nothing happens when the user leaves by the home button.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
    	// audio_main is the layout that holds the music_controls stub, the recycler and the ad
    	// container that onCreate looks up.
    	setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist. A
     * playing service restarts the progress loop, which removes any pending updater first so only
     * one loop runs.
     */
    private void syncPlayerState()
    {
        if (audioService != null
            && isPlayingThisPlaylist())
        {
        	if (audioService.hasCurrentTrack())
        	{
        		// The title is set only when the view cache is null, which playTrack arranges on a
        		// track change and onStop arranges on restart.
        		if (trackTitleView == null)
        		{
        			setTrackTitle(audioService.getNowPlayingText());
        		}

        		int seekPosition = audioService.getPosition();

                // -1 means no position; 0:00 is shown instead.
                setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) :
                	                                    "0:00");

                boolean isPlaying = audioService.isPlaying();

                if (isPlaying)
                {
                	if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
                	if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000L);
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
     * Compares playlists only: true whenever the service holds a playlist judged the same as this
     * screen's, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
    	return (audioService != null && playlist != null
    	        && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime check for modifying system settings, so the
     * result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
    	    canWriteSettings = Settings.System.canWrite(this);
        }

    	return canWriteSettings;
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean hasCellularRadio()
    {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
     * JSON file. A base playlist with path, modes and owner is handed over through
     * setCurrentPlaylist before the intent is sent. The result arrives as PLAYLIST_EXPANDED, and
     * the refresh item shows progress meanwhile.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.EXPAND", null,
    		getApplicationContext(), Radio195552_PlaylistManager.class);

    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195552/radio_playlist_586937_236164_195552";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio195552_PlaylistManager.setCurrentPlaylist(expander.build());

    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Radio195552_track_files);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Radio195552_track_titles);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Radio195552_track_descriptions);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			R.array.Radio195552_track_types);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195552_playlist.json");
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    	startService(intent);

    	updateRefreshItem();
    }

    /**
     * Shows refresh progress by expanding the item's action view; without the item yet,
     * startProgressWhenReady asks onCreateOptionsMenu to do it.
     */
    private void updateRefreshItem()
    {
        boolean haveMenuItem = (refreshMenuItem != null);

        if (haveMenuItem)
        {
        	MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = !haveMenuItem;
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
     * first visible row, then handles a pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on another playlist, so it never interrupts playback already in progress.
     */
    private void refreshPlaylistAdapter()
    {
    	if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {             	
        	// This activity is both the item click and the context menu listener, with the radio
        	// row layout.
        	recyclerView.setAdapter(
            	new PlaylistAdapter(this, this, this, playlist,
            		R.layout.audio_list_row_radio195552));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
        
        if (savedPreferences != null)
    	{
            // listIndex is written by savePlaylistState; 0 scrolls to the top.
            int listIndex = savedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) 
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                	boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                	if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylistPlaying))
                	{
                        playTrack(autoPlayTrack);
                	}

                    // Consumed even when playback was not started, so a later refresh does not
                    // start it.
                    autoPlayTrack = -1;
                }
                else if (playFromStart)
                {
                	boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                	if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylistPlaying))
                	{
                        playTrack(0);
                	}
                }

                // Cleared whenever a service is present, whether or not it started playback.
                playFromStart = false;
            }
        }
    }

    /**
     * Collapses the refresh progress view and cancels any deferred start.
     */
    private void hideRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    	    MenuItemCompat.collapseActionView(refreshMenuItem);
    	}

        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before sending SAVE, so
     * the manager finds it when it handles the request.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.SAVE", null,
    		this, Radio195552_PlaylistManager.class);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195552_playlist.json");

    	Radio195552_PlaylistManager.setCurrentPlaylist(playlist);

    	startService(intent);
    }

    /**
     * Stores the first fully visible row (0 if none is fully visible, such as an empty list), plus
     * playback state and current index when a playlist exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
            	listIndex = 0;
            }

            SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (savedPreferences != null)
            {
                SharedPreferences.Editor editor = savedPreferences.edit();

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
    }

    /**
     * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position is kept
     * apart in getPreferences.
     */
    private SharedPreferences getPlayerPreferences()
    {
    	return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one it falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that
     * is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
    	String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
     * Returns "radio_event": "Radio" lowercased is "radio", followed by "_event".
     */
    private static String getEventName()
    {
    	return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. Track info appears only for an existing item; the ringtone
     * entry also requires a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
    	    if (playlist.isValidIndex(position))
    	    {
                AudioItem audioItem = playlist.getItem(position);
                
        	    if (audioItem != null)
        	    {
        	        menu.setHeaderTitle(audioItem.title);

      			    menu.add(MENU_GROUP_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        	    }
        	    else
        	    {
               	    menu.setHeaderTitle(R.string.audio_context_menu_title);
        	    }

        	    if (ringtoneEnabled && hasCellularRadio())
        	    {
       		        menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        	    }

        	    if (notificationSoundEnabled)
        	    {
        	        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
        	        		 R.string.audio_context_menu_notification_sound);
        	    }

        	    if (alarmSoundEnabled)
        	    {
        	        menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE,
        	        		 R.string.audio_context_menu_alarm_sound);
        	    }

        	    if (shareEnabled)
        	    {
                    menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        	    }
    	    }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            	"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. A loaded list gets the saved repeat and shuffle modes, is merged
     * into the service, redrawn and saved again. A missing file triggers expansion. An expanded
     * list gets repeat OFF. Only an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
		        // Decided before the playlist field is replaced, so the service is updated only
		        // when it holds nothing or the list that was on screen.
		        if (audioService != null
		        	&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
		        {
		        	updateService = true;
		        }

	        	String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
	        	// A stored name that is not a RepeatMode makes valueOf throw
	        	// IllegalArgumentException; no stored value gives OFF.
	        	Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

           		Playlist loadedPlaylist = Radio195552_PlaylistManager.getCurrentPlaylist();
           		
           		if (loadedPlaylist != null)
           		{
           			playlist = loadedPlaylist;
           	        playlist.repeatMode = repeatMode;
           	        playlist.shuffleMode = shuffleMode;

           	        mergeServicePlaylist(playlist);

        	        refreshPlaylistAdapter();
        	        // Writes the loaded list back through the manager, with the saved modes now
        	        // applied.
        	        savePlaylist();

        		    if (updateService)
        		    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
        		    }

       		        syncPlayerState();

       		        if (audioService != null
       		        	&& isPlayingThisPlaylist()
       		        	&& audioService.getState() == AudioService.PlaybackState.Paused)
       		        {
       		        	// Restarts the pause blink when the service is paused on the freshly
       		        	// loaded list.
       		        	if (progressBlinker != null) progressBlinker.start();
       		        }
           		}
            }
            else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
		        if (audioService != null
		        	&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
		        {
		        	updateService = true;
		        }

	        	// Expanded lists always start with repeat OFF, unlike loaded ones, which get the
	        	// saved REPEAT_MODE.
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

           		Playlist expandedPlaylist = Radio195552_PlaylistManager.getCurrentPlaylist();
           		
           		if (expandedPlaylist != null)
           		{
           			playlist = expandedPlaylist;

           	        playlist.repeatMode = repeatMode;
           	        playlist.shuffleMode = shuffleMode;

           	        mergeServicePlaylist(playlist);

        	        refreshPlaylistAdapter();

            	    if (updateService)
        	        {
            	    	audioService.setPlaylist(playlist);
               	        audioService.playerType = 3;
        	        }
           		}

        	    // Runs even when no expanded playlist was available, so the refresh progress never
        	    // stays stuck.
        	    hideRefreshProgress();
            }
            else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
             	    // The STATUS extra must name a PlaylistStatus; valueOf throws
             	    // IllegalArgumentException otherwise.
             	    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

             	    switch (status)
             	    {
                 	    case ERROR_EXPANDING:

                    	    hideRefreshProgress();

             	    	    break;

                 	    case ERROR_LOADING:

             	    	    break;

                 	    case ERROR_SAVING:

             	    	    break;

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
     * Ignores every playback broadcast unless the service holds this playlist. State changes
     * update buttons, blink, time and title, then redraw the rows; position, now-playing text and
     * error broadcasts update the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isThisPlaylistPlaying = isPlayingThisPlaylist();

            if (!isThisPlaylistPlaying)
            {
            	return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String newState =
                    intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState; Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(newState))
                {
                    // Preparing shows pause already, stops any blink and resets the time, so the
                    // controls respond before audio starts.
                    case Preparing:

                		if (audioService != null)
                		{
	    	                setTrackTitle(audioService.getNowPlayingText());
                		}

                		updatePlayPauseButtons(true);

    	                if (progressBlinker != null
    	                    && timeCurrentView != null)
    	                {
    	                	progressBlinker.stop();

                		    timeCurrentView.setVisibility(View.VISIBLE);
    	                }

    	                if (seekBar != null)
    	                {
    	                	seekBar.setProgress(0);
    	                }

    	                setTimeText("0:00");

            	        break;

                    case Stopped:

                    	// The seek bar is looked up lazily here because onStop clears the field.
                    	if (seekBar == null)
                    	{
                    		seekBar = ((SeekBar) findViewById(R.id.seekbar));
                    	}

                    	if (seekBar != null)
                    	{
                    		seekBar.setProgress(0);
                    	}

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

    	                if (progressBlinker != null
    	                    && timeCurrentView != null)
    	                {
    	                	progressBlinker.stop();

                		    timeCurrentView.setVisibility(View.VISIBLE);
    	                }

	                    // A real title is blanked once playback stops; the no_track placeholder is
	                    // left as it is.
	                    if (statusText != null
	                    	&& !statusText.equals(getString(R.string.no_track)))
	                    {
	                        setTrackTitle("");
	                    }

                    	break;

                    case Playing:

                    	// syncPlayerState restarts the once-per-second progress loop for the new
                    	// playback.
                    	syncPlayerState();
                    	updatePlayPauseButtons(true);

		                if (progressBlinker != null
		                    && timeCurrentView != null)
		                {
		                	progressBlinker.stop();

		            		timeCurrentView.setVisibility(View.VISIBLE);
		                }

                    	break;

                    // Pausing leaves the time visible and blinking, and the blink is stopped again
                    // on Preparing, Stopped or Playing.
                    case Paused:

                    	updatePlayPauseButtons(false);

                    	if (progressBlinker != null)
                    	{
                    		progressBlinker.start();
                    	}

                    	break;

                    default:

                    	break;
                }

                // Every state change redraws the rows so each row's playing or paused mark follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                	// The position is passed as is to TimeFormatter and the seek bar; a missing
                	// extra counts as 0.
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
                String newTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder.
                if (newTitle == null || newTitle.length() == 0)
                {
                	newTitle = getString(R.string.no_track);
                }
                else
                {
            		// After a stop, new text is blanked unless the title already shows the
            		// placeholder, matching the Stopped handling above.
            		if (audioService != null
            			&& audioService.getState() == AudioService.PlaybackState.Stopped)
            		{
                        if (statusText != null
                        	&& !statusText.equals(getString(R.string.no_track)))
                        {
                        	newTitle = "";
                        }
            		}
                }

                setTrackTitle(newTitle);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
            	String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

            	if (errorMessage != null)
            	{
                    // The error message replaces the title and stays until the next title update.
                    setTrackTitle(errorMessage);
            	}
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the network and the player. A pinned
     * entry stays pinned only with its file present on disk. A DOWNLOADED entry is marked
     * downloaded again under the same condition and reset to NONE otherwise. QUEUED entries are
     * re-enqueued when any network is up. A PLAYING or STREAMING mark is left only on the item the
     * service is really playing. onPostExecute redraws the list only if something changed.
     */
    final class CacheSyncTask
    extends
        AsyncTask<Object, String, Object>
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio195552 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Checked once per pass, so the network state is read at the start and not per
				// track.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Compares against the activity's playlist field; the local copy above only
                    // guards the null check.
                    boolean isThisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist, each row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (isThisPlaylistPlaying) ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) continue;

                        String url = audioItem.uri;
                        boolean isThisItemPlaying = audioItem.isSameAs(currentItem);

                		// Only rows that have a cache entry are examined; others are left alone.
                		if (activity.audioCacheService.hasItem(url))
                		{
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A pinned entry keeps its pin only when all of these hold: the entry
                            // has a non-empty fileKey, and that file exists.
                            // Any other case unpins it.
                            if (cacheItem.downloaded)
                            {
                            	boolean unpin = true;

                            	if (activity.audioCacheService != null
                            		&& (cacheItem.fileName != null
                            	   	    && cacheItem.fileName.length() > 0)
                            	    && (new File(activity.audioCacheService.getFilePath(
                            	    		cacheItem.fileName)).exists()))
                            	{
                            		unpin = false;
                            	}

                            	if (unpin)
                            	{
                            		activity.audioCacheService.setDownloaded(url, false);

                            		result = true;
                            	}
                            }
                 		    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                		    {
                            	// Without the file on disk, a DOWNLOADED entry
                            	// drops back to NONE. With it, it is marked downloaded again.
                            	boolean reschedule = false;

                            	if (activity.audioCacheService != null
                            		&& (cacheItem.fileName != null
                            	   		&& cacheItem.fileName.length() > 0)
                            	    && (new File(activity.audioCacheService.getFilePath(
                            	    		cacheItem.fileName)).exists()))
                            	{
                            		reschedule = true;
                            	}

                            	if (reschedule)
                            	{
                            	    activity.audioCacheService.setDownloaded(url, true);
                            	}
                            	else
                            	{
                            	    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            	}

                                result = true;
                            }

                			CacheItem.CacheState cacheState = cacheItem.state;

                    		// QUEUED entries are re-enqueued only when downloads are allowed and
                    		// the item is downloadable and not live.
                    		if (downloadAllowed
                        		&& cacheState == CacheItem.CacheState.QUEUED)
                        	{
                    	        if (audioItem.isDownloadable()
                    	        	&& !audioItem.type.isLiveStream())
                    		    {
                    	    	    activity.audioCacheService.enqueueDownload(audioItem.uri);
                    		    }
                        	}
                    		else if (cacheState == CacheItem.CacheState.PLAYING
                    			     || cacheState == CacheItem.CacheState.STREAMING)
                    		{
                                if (!isThisPlaylistPlaying
                                    || !isThisItemPlaying)
                                {
                        	        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                        	        result = true;
                                }
                    		}
                		}

                		// The playing row gets STREAMING or PLAYING while playing, PAUSED while
                		// paused, and no change when stopped.
                		if (isThisPlaylistPlaying
                			&& isThisItemPlaying)
                		{
                            if (activity.audioService.isPlaying())
                            {
                            	if (activity.audioService.isStreaming())
                            	{
                            		activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);

                            		result = true;
                            	}
                            	else
                            	{
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                	result = true;
                            	}
                            }
                            else if (activity.audioService.isPaused())
                            {
                        	    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                        	    result = true;
                            }
                		}
                    }
                }
                else
                {
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled()) break;

                    	AudioItem audioItem = activity.playlist.getItem(i);

                    	if (audioItem == null) continue;

                        String url = audioItem.uri;

                		if (activity.audioCacheService.hasItem(url))
                		{
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.downloaded)
                            {
                            	boolean unpin = true;

                            	if (activity.audioCacheService != null
                            		&& (cacheItem.fileName != null
                            	   	    && cacheItem.fileName.length() > 0)
                            	    && (new File(activity.audioCacheService.getFilePath(
                            	    		cacheItem.fileName)).exists()))
                            	{
                            		unpin = false;
                            	}

                            	if (unpin)
                            	{
                            		activity.audioCacheService.setDownloaded(url, false);

                            		result = true;
                            	}
                            }
                 		    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                		    {
                            	boolean reschedule = false;

                            	if (activity.audioCacheService != null
                            		&& (cacheItem.fileName != null
                            	   		&& cacheItem.fileName.length() > 0)
                            	    && (new File(activity.audioCacheService.getFilePath(
                            	    		cacheItem.fileName)).exists()))
                            	{
                            		reschedule = true;
                            	}

                            	if (reschedule)
                            	{
                            	    activity.audioCacheService.setDownloaded(url, true);
                            	}
                            	else
                            	{
                            	    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            	}

                                result = true;
                            }
                		}
                    }
                }
			}
			else if (activity.playlist != null)
			{
	            AudioCacheService cacheService = activity.audioCacheService;
			}

			// The Boolean carries whether any entry changed, and onPostExecute decides from it
			// whether to redraw.
			return new Boolean(result);
		}

		/**
		 * Runs on the UI thread after the pass; a cancelled pass or one with no changes leaves the
		 * list as it is.
		 */
		@Override
		protected final void onPostExecute(Object resultObject)
		{
			Boolean result = (Boolean) resultObject;

	        if (!isCancelled() && result)
	        {
	    		if (activity.recyclerView != null)
	    		{
		            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

		            if (adapter != null) 
		            {
		                adapter.notifyDataSetChanged();
		            }
	    		}
	        }
		}

		@Override
		protected final void onCancelled()
		{
		}
    }

    /**
     * Dialog ids go to showDialog; MENU_GROUP_* and AUDIO_CONTEXT_MENU_* are context menu group
     * ids read in onContextItemSelected, with 15 handled there as a literal. PERMISSION_* codes
     * equal the sound kinds 1 to 3 used as permission request codes.
     */
    private static final int
    	DIALOG_TRACK_INFO = 2,
    	DIALOG_GETTING_TRACK_INFO = 3,

    	MENU_GROUP_RINGTONE = 1,
        MENU_GROUP_NOTIFICATION_SOUND = 2,
        MENU_GROUP_ALARM_SOUND = 3,
        MENU_GROUP_SHARE = 4,
        MENU_GROUP_GET_TRACK_INFO = 6,

    	AUDIO_CONTEXT_MENU_CREATE_CACHE = 11,
    	AUDIO_CONTEXT_MENU_ENQUEUE_DOWNLOAD = 12,
    	AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
    	AUDIO_CONTEXT_MENU_PLAY = 14,
    	AUDIO_CONTEXT_MENU_PAUSE_PLAYBACK = 16,
    	AUDIO_CONTEXT_MENU_STOP_PLAYBACK = 17,
    	AUDIO_CONTEXT_MENU_RESET = 18,
    	AUDIO_CONTEXT_MENU_DELETE_CACHE = 19,

    	PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1,
    	PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2,
    	PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Extra keys read from the launch intent in onCreate.
     */
    private static final String
	    EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack",
	    EXTRA_FROM_NOTIFICATION = "fromNotification";
}
