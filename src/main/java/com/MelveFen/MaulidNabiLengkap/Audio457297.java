/*
 * Shows one playlist of audio tracks with a control strip (play, pause, previous, next, seek bar,
 * shuffle and repeat) and drives playback through a bound AudioService, caching through a bound
 * AudioCacheService, and loading, expanding and saving through service intents sent to
 * Audio457297_PlaylistManager. onCreate either builds the playlist at once from resource arrays or
 * asks the manager to load a saved one, and the result arrives as a local broadcast that
 * PlaylistManagerReceiver installs and hands to the audio service. onStart binds both services and
 * registers three receivers; onStop saves, unbinds and unregisters them, so every service
 * reference may be null outside that window and every caller checks first. AudioServiceReceiver
 * turns the service's broadcasts into control updates, but only while the service's playlist
 * matches this activity's. Shuffle and repeat modes persist in a named preferences file, while
 * list scroll position and player state go to the activity's own preferences.
 */
package com.MelveFen.MaulidNabiLengkap;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

public class Audio457297 extends AndromoActivity
implements
View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackContextMenuListener
{
    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------

    // Dialog IDs.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Progress dialog shown while a track's metadata is fetched; onPrepareDialog starts the fetch,
     * and the result replaces it with TRACK_INFO_DIALOG, which shows the collected fields.
     */
    private static final int UPDATE_TRACK_INFO_DIALOG = 3;

    // Request code used when asking for the write settings permission.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Pending request types; also used as permission request codes.
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * These values double as the request codes passed to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult switches on them, so they must stay distinct from each other and
     * from any code that falls through to the base class.
     */
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    // Context menu groups.
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * A menu item's group id selects the action and its item id carries the track index, which
     * onContextItemSelected reads back through getItemId. populateTrackContextMenu adds the
     * ringtone, notification, alarm, share and track info groups; onContextItemSelected also
     * handles the download, playback, restart and delete groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // ------------------------------------------------------------------
    // Static fields
    // ------------------------------------------------------------------
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance through the static field and is consulted by
     * isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ------------------------------------------------------------------
    // Instance fields
    // ------------------------------------------------------------------
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. updateControls
     * and the receivers compare it with the no_track string to decide whether to overwrite the
     * title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; a disconnect clears serviceBound
     * but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Read from the UI thread and from CacheSyncTask's background thread.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task starts on every cache service connection; onStop cancels it and drops the
     * reference.
     */
    private Audio457297.CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation; every fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track info dialog shows. Each fetch path fills all six
     * before showDialog, and they are saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable, and its presence on restore keeps onCreate from asking for a playlist with the
     * one-day maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When a live track's url equals this value, isNewUrl returns false and the track info path
     * shows empty stream metadata instead of starting a StreamInfoTask. The value is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * True when a saved playlist exists. It decides whether onCreate asks the manager to load,
     * whether onStop saves, and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts playback at track 0,
     * provided the service is stopped or paused on another playlist; each of those paths clears
     * it.
     */
    private boolean resumePending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, held only while refreshNeeded keeps it in the menu;
     * while it is null a requested spinner waits in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as "StartProgressWhenActionReady": onCreateOptionsMenu starts the spinner when this is
     * set, for the case where the animation was requested before the menu existed.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist comes from a saved
     * file and can be expanded again.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onCreate restores it to pick the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When it matches the service's playlist on connection it is replaced
     * by the service's own object, so index and mode changes are then shared with the service.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; -1 if
     * absent. Share uses it to look up a fallback title.
     */
    int activityIndex = -1;
    /**
     * pendingRequestType and pendingTrackIndex carry a set-as-sound request across the rationale
     * dialog, the permission request and the write settings screen; -1 in either means no request
     * is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so a new message replaces the visible text instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyToolbarTheme replaces both from the toolbar theme or a
     * given color.
     */
    private int tintColor = 0xDFFFFFFF;
    private int disabledTintColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, which stops a second bind while the first
     * is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility the blinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it; the
     * track info paths post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra. It is played once both the playlist and the
     * service exist, either in onServiceConnected or in refreshPlaylistView, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    // ServiceConnection for AudioService.
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is this app's LocalBinder, and serviceRef yields the service instance;
            // the cast assumes the connection was bound to AudioService.
            Audio457297.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            Audio457297.this.serviceBound = true;

            // Controls are redrawn before the playlists are reconciled, so they briefly reflect
            // whatever playlist the service already had.
            Audio457297.this.updateControls();

            // If the service is paused on this playlist when the activity connects, the current
            // time starts blinking as it would after a Paused broadcast.
            if ((Audio457297.this.audioService != null)
                    && (Audio457297.this.isServicePlayingPlaylist())
                    && (Audio457297.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused))
            {
                Audio457297.this.startBlinking();
            }

            // Reconciliation needs the activity's playlist; when it is still loading,
            // PlaylistManagerReceiver hands it over when the manager's broadcast arrives.
            if ((Audio457297.this.playlist != null)
                    && (Audio457297.this.audioService != null))
            {
                Playlist servicePlaylist = Audio457297.this.audioService.getPlaylist();

                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0))
                {
                    // The two playlists represent the same list, so use the service's one.
                    if (Audio457297.this.playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object keeps its current index and player state,
                        // so the list shows the track already playing.
                        Audio457297.this.playlist = servicePlaylist;
                        // requestType and setKeepPosition(false) are reset together each time this
                        // activity hands a playlist to the service.
                        Audio457297.this.audioService.requestType = 0;
                        Audio457297.this.audioService.setKeepPosition(false);

                        // The adapter is absent until refreshPlaylistView has run, for example
                        // while a saved playlist is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio457297.this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Tell the service to use the activity's playlist.
                    Audio457297.this.audioService.setPlaylist(Audio457297.this.playlist);
                    // An empty or missing service playlist is replaced with this one so the play,
                    // next and previous actions act on this list.
                    Audio457297.this.audioService.requestType = 0;
                    Audio457297.this.audioService.setKeepPosition(false);
                }

                // A pending autoplay index wins over resumePending, and both are cleared so a
                // later refreshPlaylistView does not start playback a second time.
                if (Audio457297.this.pendingAutoPlayTrack >= 0)
                {
                    Audio457297.this.playTrack(Audio457297.this.pendingAutoPlayTrack);
                    Audio457297.this.pendingAutoPlayTrack = -1;
                    Audio457297.this.resumePending = false;
                }
                else if (Audio457297.this.resumePending)
                {
                    // Start playback at the beginning of the playlist.
                    Audio457297.this.playTrack(0);
                    Audio457297.this.resumePending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn last because getShuffleMode and
            // getRepeatMode may fall back to the service, which is now available.
            Audio457297.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio457297.this.serviceBound = false;
        }
    };

    // ServiceConnection for AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same LocalBinder unwrapping as the audio connection, here for AudioCacheService.
            Audio457297.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            Audio457297.this.cacheBound = true;

            // Switch the cache file in use.
            AudioCacheService audioCacheService = Audio457297.this.audioCacheService;
            // Name of the cache file this activity wants the service to use.
            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0)
            {
                // A non-null map means the service has already loaded a cache file; otherwise the
                // new name is simply recorded.
                if (audioCacheService.audioCacheMap != null)
                {
                    if (!cacheFilename.equals(audioCacheService.currentFilename))
                    {
                        // With no current file the new one is set directly with true as the second
                        // argument. With another file in use, that file is written out first and
                        // then the switch uses false.
                        if ((audioCacheService.currentFilename == null)
                                || (audioCacheService.currentFilename.length() <= 0))
                        {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        }
                        else
                        {
                            // Save the current cache file and replace it with the new one.
                            audioCacheService.startSaver(audioCacheService.currentFilename, audioCacheService.audioCacheMap);
                            // The old file is saved before setCurrentFile changes currentFilename,
                            // since the save call takes the old name.
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    // The cache has not been loaded by the service, so use the new file.
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // Per-activity cache file whose entries are folded into the shared cache file.
            String activityCacheFilename = "Audio457297_cache.dat";

            // The per-activity cache file is merged into the current one. This is skipped when
            // isNotFound reports it or when it is already the current file.
            if ((activityCacheFilename.length() > 0)
                    && (!AudioCacheService.isNotFound(audioCacheService, activityCacheFilename))
                    && (!activityCacheFilename.equals(audioCacheService.currentFilename)))
            {
                // Merge the activity's cache file into the current one and delete it afterwards.
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", activityCacheFilename);
                loadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }

            // The sync task needs both the playlist and the cache service, so it starts only after
            // this connection; activity is assigned before execute because doInBackground reads
            // it.
            Audio457297.this.cacheSyncTask = new CacheSyncTask();
            Audio457297.this.cacheSyncTask.activity = Audio457297.this;
            Audio457297.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheListener is dropped with the binding; audioCacheService itself keeps its
            // reference.
            Audio457297.this.cacheBound = false;
            Audio457297.this.cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused.
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is looked up lazily by setCurrentTimeText, so the blinker does
            // nothing until the time has been shown once.
            if (Audio457297.this.currentTimeView != null)
            {
                int visibility = (Audio457297.this.blinkVisible)
                    ? View.VISIBLE
                    : View.INVISIBLE;
                Audio457297.this.currentTimeView.setVisibility(visibility);
                Audio457297.this.blinkVisible = !Audio457297.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service for its position and re-posts itself every 1000 ms only while the
            // service reports playing, so the loop ends by itself after a pause or stop.
            if (Audio457297.this.audioService != null)
            {
                if (Audio457297.this.seekBar != null)
                {
                    // -1 means the service has no position. Otherwise the value is milliseconds,
                    // the unit the seek bar's max is set in by updateControls.
                    int msec = Audio457297.this.audioService.getCurrentPosition();

                    if (msec != -1)
                    {
                        Audio457297.this.seekBar.setProgress(msec);
                        Audio457297.this.setCurrentTimeText(TimeFormatter.format(msec));
                    }
                    else
                    {
                        Audio457297.this.seekBar.setProgress(msec);
                        Audio457297.this.setCurrentTimeText("0:00");
                    }

                    // updateControls starts this loop after setting the seek bar's maximum to the
                    // track duration.
                    if (Audio457297.this.audioService.isPlaying())
                    {
                        Audio457297.this.seekBar.postDelayed(Audio457297.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------

    // Builds the "listening to" text used when sharing a track.
    private String getShareText(AudioItem item)
    {
        // Worked cases: title "Song", artist "A", album "B", year "2001" gives "Song (A, B,
        // 2001)"; title "Song" with only year "2001" gives "Song (2001)"; title "Song" with only
        // album "B" gives "Song (B)". Missing parts and their commas are left out.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null)
                    && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The bracket is opened only when at least one of artist, album or year is
                // non-empty, so a title with no details stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // Only a URL that hasShareableUrl accepts is appended, after a single space.
                if (item.hasShareableUrl())
                {
                    text = ((title.length() > 0) ? title + " " : title) + item.url;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // With no title the URL alone is used; with no title and no URL the text stays
                // empty.
                String url = item.url;

                if ((url != null)
                        && (url.length() > 0))
                {
                    text = item.url;
                }
            }
        }

        // The result is always listening_to formatted with the text, including when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs setTrackAsSound right away when storage write permission is already granted; otherwise
     * it shows the rationale dialog or requests the permission, and onRequestPermissionsResult
     * completes the job. The pending fields are written first because the dialog listeners and the
     * result callback read them.
     */
    private void ensurePermission(int requestType, int trackIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        // Any result other than PERMISSION_GRANTED goes down the request path, and the pending
        // fields stay set for the result callback.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The request code is read from pendingRequestType when the button is
                            // pressed, so it matches the case in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio457297.this,
                                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Audio457297.this.pendingRequestType);
                                break;
                            }
                            // Negative or any other button drops the request so a later result
                            // cannot act on a stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                Audio457297.this.pendingRequestType = -1;
                                Audio457297.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio457297.this.pendingRequestType = -1;
                        Audio457297.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, buttonListener, cancelListener);
                return;
            }

            // The request type is used as the request code.
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }

        // Each request type maps to a RingtoneManager type; an unknown type does nothing and only
        // clears the pending fields.
        switch (requestType)
        {
            case PERMISSION_SET_RINGTONE:
            {
                this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_SET_NOTIFICATION:
            {
                this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_SET_ALARM:
            {
                this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        // Clear the pending request and track index.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load Audio457297_playlist.json. The answer comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        // An explicit intent naming both the action and the manager class, so only
        // Audio457297_PlaylistManager receives it.
        Intent loadIntent = new Intent("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.action.LOAD",
                null,
                this,
                Audio457297_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the download-and-play
        // load intent.
        loadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.FILENAME", "Audio457297_playlist.json");
        loadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    // Fills the track info fields for a stream.
    private void fillStreamTrackInfo(AudioItem trackItem, StreamMetadata metadata)
    {
        // Fills the fields for a live track: the title and a stream status block from the
        // metadata; artist, album and year are cleared so onPrepareDialog hides those sections.
        String shoutcast;

        // Null, or the object StreamMetadata.empty() returns (compared by reference), gives the
        // bare track title and no stream section.
        if ((metadata != null)
                && (metadata != StreamMetadata.empty()))
        {
            String eol = System.getProperty("line.separator");
            // A song title from the stream is placed after a blank line: track "Radio" with song
            // "Tune" becomes "Radio", two line separators, then "Tune".
            this.trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? trackItem.title + eol + eol + metadata.getSongTitle()
                    : trackItem.title;
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate, joined with the platform line
            // separator.
            shoutcast = new StringBuilder()
                    .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = trackItem.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item, not the stream.
        this.trackInfoDescription = trackItem.description;
    }

    private void showStreamTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
    {
        // Task and item are cleared first, so a cancel of the progress dialog finds no task and
        // onSaveInstanceState no longer stores a pending fetch.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            // The dialog changes are posted through the handler, so they run on its looper after
            // the current callback returns.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next track info
                    // request builds it again and onPrepareDialog starts a new fetch.
                    Audio457297.this.removeDialog(UPDATE_TRACK_INFO_DIALOG);
                    Audio457297.this.fillStreamTrackInfo(trackItem, metadata);
                    Audio457297.this.trackInfoScrollY = 0;
                    Audio457297.this.showingTrackInfo = true;
                    Audio457297.this.showDialog(TRACK_INFO_DIALOG);
                    Audio457297.this.isNewUrl(trackItem.url);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Looked up each time because the controls come from a ViewStub inflated in onCreate.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int tint;

            switch (shuffleMode)
            {
                // SEQUENTIAL restores the icon and uses the dimmed tint, SHUFFLE keeps the icon
                // with full tint, and any other value dims the icon and returns early.
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.disabledTintColor;
                    break;
                }
                case SHUFFLE:
                {
                    tint = this.tintColor;
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.disabledTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The activity's list is reshuffled first so its fresh order can be copied to the service
        // below.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.reshuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copiedOrder = false;

                if (this.playlist != null)
                {
                    Playlist currentPlaylist = this.playlist;

                    // Reuse the activity's shuffle order so both playlists play in the same order.
                    if ((currentPlaylist != null)
                            && (currentPlaylist.shuffleOrder != null)
                            && ((servicePlaylist.tracks == null)
                            || (servicePlaylist.tracks.size() == 0)
                            || (currentPlaylist.shuffleOrder.size() == servicePlaylist.tracks.size())))
                    {
                        // A new list, so later reshuffles of one playlist leave the other's order
                        // alone.
                        servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        copiedOrder = true;
                    }
                }

                if (!copiedOrder)
                {
                    servicePlaylist.reshuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode with the activity in the shared saved state.
        SharedPreferences preferences = this.getActivityPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before the toast is shown.
                editor.commit();
            }
        }

        if ((message != null)
                && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int tint;

            // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF
            // gets the dimmed tint, the other two full tint, and any other value is dimmed and
            // returns early.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.disabledTintColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.tintColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = this.tintColor;
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.disabledTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // This filter replaces the one set inside the switch, so the tint applied here is the
            // one that stays.
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told first; when the activity adopted the service's playlist object, both
        // writes land on the same playlist.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        // Save the repeat mode with the activity in the shared saved state.
        SharedPreferences preferences = this.getActivityPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // getRepeatMode reads this key, so the cycle in onClick continues from the saved
                // mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null)
                && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    // Shows the rationale dialog for a permission request. The actual request is made by the
    // click listener.
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener buttonListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by the which value, while
        // the cancel listener covers back presses and taps outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when playback is active and the service
     * is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playbackActive)
    {
        boolean playing = ((playbackActive)
                && (this.isServicePlayingPlaylist()));

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. It touches the file
     * system, which is why CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String path)
    {
        return ((this.audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && (new File(this.audioCacheService.getItemPath(path)).exists()));
    }

    /**
     * A null URL counts as not new, so a live track without a URL shows empty stream metadata
     * instead of starting a fetch.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null)
                && (!url.equals(lastBadUrl)));
    }

    // Request permission to write to settings. This is a special permission and, on
    // Marshmallow systems and above, it has to be handled differently from other
    // types.
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        // The pending fields survive the trip to the settings screen; onActivityResult reads them
        // when the screen returns with REQUEST_WRITE_SETTINGS.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Bring the settings activity to the foreground.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.MelveFen.MaulidNabiLengkap"));
                        // The result returns to onActivityResult, which checks canWriteSettings
                        // again instead of trusting the result code.
                        Audio457297.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        Audio457297.this.pendingRequestType = -1;
                        Audio457297.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio457297.this.pendingRequestType = -1;
                Audio457297.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionRationale(message, listener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while carrying over the service's current track and
        // player state, unless the service is on a different list.
        if ((this.audioService != null)
                && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            // A service with no playlist skips the index matching and just receives the new list.
            if (servicePlaylist != null)
            {
                Playlist.logState();
                Playlist currentPlaylist = this.playlist;
                boolean same = true;

                // The same object counts as unchanged; otherwise every field is compared with the
                // activity's current playlist, which is the one being replaced, not newPlaylist.
                if (currentPlaylist != servicePlaylist)
                {
                    if (currentPlaylist != null)
                    {
                        if ((!ObjectUtils.equal(servicePlaylist.title, currentPlaylist.title))
                                || (!ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id))
                                || (!ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName))
                                || (!ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder))
                                || (!ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode))
                                || (!ObjectUtils.equal(servicePlaylist.position, currentPlaylist.position))
                                || (!ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode))
                                || (!ObjectUtils.equal(servicePlaylist.loadMode, currentPlaylist.loadMode))
                                || (!ObjectUtils.equal(servicePlaylist.tracks, currentPlaylist.tracks))
                                || (!ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // When the service's list is a different playlist the method returns, so the
                    // service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only while the track at it is still the
                    // service's current item.
                    int index = servicePlaylist.currentIndex();

                    if ((index == -1)
                            || (!AudioItem.sameItem(servicePlaylist.trackAt(index), this.audioService.getCurrentItem())))
                    {
                        index = -1;
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Look for the service's current item in the new playlist.
                            if (newPlaylist.tracks != null)
                            {
                                int size = newPlaylist.tracks.size();

                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.tracks.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Otherwise look for its URL.
                            if (index == -1)
                            {
                                String url = currentItem.url;

                                if ((newPlaylist.tracks != null)
                                        && (url != null))
                                {
                                    int size = newPlaylist.tracks.size();

                                    for (int i = 0; i < size; i++)
                                    {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed search leaves -1, which isValidIndex rejects, so newPlaylist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied so the list rows can show whether the
                // carried-over track is playing or paused.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // Reached for every non-null pair except the early return above, including when the
            // service had no playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.requestType = 0;
        }
    }

    private void showToast(String message)
    {
        if ((message != null)
                && (message.length() > 0))
        {
            // Created once with an empty text and then retargeted with setText, so quick
            // successive messages replace each other instead of queueing.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Applies the toolbar text color to the music controls. A color of -1 means the color is
    // taken from the toolbar theme.
    private void applyToolbarTheme(int color)
    {
        // -1 asks for the toolbar theme's text color; when the theme attribute is 0, tintColor
        // keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // The dimmed tint defaults to the full tint and is derived from the toolbar theme only
        // when that theme exists.
        disabledTintColor = tintColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            disabledTintColor = ThemeUtils.getDisabledTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(tintColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(tintColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the dimmed tint here whatever the mode; updateModeIndicators redraws
        // them with full tint when a mode is active.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(disabledTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(disabledTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(tintColor);
        }
    }

    private void setTrackAsSound(int trackIndex, int type)
    {
        // External storage must be mounted; a read-only state counts as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem playlistItem = null;

                if (this.playlist.isValidIndex(trackIndex))
                {
                    playlistItem = this.playlist.trackAt(trackIndex);
                }

                if (playlistItem != null)
                {
                    // Live streams can't be used as sounds.
                    if (playlistItem.source.isLive())
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds pass
                    // this check on any device.
                    if ((!hasTelephony())
                            && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The copy itself runs in SetRingtoneService; the receiver registered in
                    // onStart listens for its RINGTONE_SET and ERROR broadcasts.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    // The playlist folder goes with the item, as in the asset path built in
                    // onPrepareDialog.
                    serviceIntent.putExtra("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex)
    {
        // The index is set on the activity playlist before the lookup so rows and the service
        // agree on the current track.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter's playlist, which refreshPlaylistView keeps equal
        // to this.playlist; recyclerView must already exist, as onCreate assigns it.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = null;

        if ((adapter != null)
                && (adapter.playlist != null))
        {
            trackItem = adapter.playlist.trackAt(trackIndex);
        }

        // Nothing happens without both an item at the index and a bound service; the playlist
        // index change above still stands.
        if ((trackItem != null)
                && (this.audioService != null))
        {
            // Tell the service to use the activity's playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.requestType = 0;
            this.audioService.setKeepPosition(false);

            // The action and class come from the service instance itself, and the index goes in
            // the TRACK_INDEX extra.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // calls updateControls instead of the call below.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        return "audio_event";
    }

    private String getSoundTypeName(int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            // Any other type throws, so callers pass only the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // no_track checks see the latest title.
        this.statusText = text;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // The manager learns the playlist from the static setCurrentPlaylist before it gets the
        // intent, together with the four resource array ids from which it rebuilds the tracks.
        Intent expandIntent = new Intent("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio457297_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // Same id as the playlist built in onCreate, so the expanded list takes the same identity.
        playlistBuilder.playlistId = "Audio457297/playlist_884405_729434_457297";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio457297_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457297_track_files);
        expandIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457297_track_titles);
        expandIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457297_track_descriptions);
        expandIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457297_track_types);
        expandIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.FILENAME", "Audio457297_playlist.json");
        // Asks the manager to write the file after expanding; the PLAYLIST_EXPANDED branch of
        // PlaylistManagerReceiver does not save by itself.
        expandIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast carrying
        // ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            // The activity serves as context, click listener and context menu listener for the new
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            // If the adapter is already present, update the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by saveListPosition, which the refresh menu item calls before
        // expanding, so the list returns to the same row after the rebuild.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null)
                && (audioService != null))
        {
            // Autoplay and resume start a track only when the service is stopped, or paused on
            // another playlist, so playback already running is never interrupted; the flags are
            // cleared either way.
            if (pendingAutoPlayTrack >= 0)
            {
                boolean serviceSame = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || ((audioService.isPaused())
                        && !serviceSame))
                {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else
            {
                // With neither autoplay nor resume pending there is nothing more to do.
                if (!resumePending)
                {
                    return;
                }

                boolean serviceSame = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || ((audioService.isPaused())
                        && !serviceSame))
                {
                    // Start at the first track.
                    playTrack(0);
                }
            }

            resumePending = false;
        }
    }

    private SharedPreferences getActivityPreferences()
    {
        // A named file, separate from getPreferences, so the modes do not depend on the activity's
        // own preferences.
        return getSharedPreferences("com.MelveFen.MaulidNabiLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Get the repeat mode from the shared saved state.
        SharedPreferences preferences = this.getActivityPreferences();

        if (preferences != null)
        {
            // A missing key yields OFF; the fallbacks below run only when getSharedPreferences
            // returns null, since valueOf never returns null.
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the shuffle mode from the shared saved state.
        SharedPreferences preferences = this.getActivityPreferences();

        if (preferences != null)
        {
            // Same scheme as getRepeatMode with SEQUENTIAL as the default.
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list or one tall partial row,
            // and is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null)
                    {
                        // Player state and current track are written next to the scroll position
                        // in the activity's own preferences.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // True when the service is using the activity's playlist.
    private boolean isServicePlayingPlaylist()
    {
        // The service's playlist may be null; matches is called on the activity's playlist with
        // it.
        return ((this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.matches(this.audioService.getPlaylist())));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE hides
        // the ringtone option.
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshAnimation()
    {
        boolean needToAnimate;

        if (this.refreshMenuItem != null)
        {
            // The menu item's view is replaced with the refresh_action_view layout for as long as
            // the spinner should show.
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            needToAnimate = false;
        }
        else
        {
            // Start the animation once the menu item exists.
            needToAnimate = true;
        }

        this.refreshAnimating = needToAnimate;
    }

    private void resetProgress()
    {
        // The seek bar is found lazily because onStop clears the reference.
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            // Setting the action view to null restores the normal refresh icon.
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshAnimating = false;
    }

    private void updateControls()
    {
        // Looked up on every call because onStop nulls the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            // The seek bar works only while the service is on this playlist; in every other case
            // the controls show the empty no-track state below.
            if ((this.audioService != null)
                    && (this.isServicePlayingPlaylist()))
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isTrackLoaded())
                {
                    // The maximum is the duration in milliseconds, so positions from the service
                    // and from seeking use the same scale.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is known, no text has been
                    // set, or it shows no_track, so an error message set by a broadcast stays
                    // visible.
                    if ((this.trackTitleView == null)
                            || (this.statusText == null)
                            || (this.statusText.equals(getString(R.string.no_track))))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);

                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the progressUpdater loop, which stops once the service no longer
                    // reports playing.
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on every call. Drags seek the service only when it is
                // on this playlist, while the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if ((fromUser)
                                && (Audio457297.this.audioService != null))
                        {
                            if (Audio457297.this.isServicePlayingPlaylist())
                            {
                                Audio457297.this.audioService.seekTo(progress);
                            }

                            Audio457297.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // This playlist is not playing: the controls reset to "0:00" and no_track, blinking
            // stops and the rows redraw without a playing track.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist goes to the manager through the static setter, and the intent only names
        // the file to write.
        Intent saveIntent = new Intent("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.action.SAVE",
                null,
                this,
                Audio457297_PlaylistManager.class);
        saveIntent.putExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.FILENAME", "Audio457297_playlist.json");
        Audio457297_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startBlinking()
    {
        if (this.blinker != null)
        {
            DelayedRunnable blinker = this.blinker;

            // The scheduled flag stops a second post. stopBlinking clears it.
            if (!blinker.scheduled)
            {
                // Posted once with the runnable's own delay; scheduled stays true until
                // stopBlinking, so repeated Paused broadcasts add no extra posts.
                blinker.handler.postDelayed(blinker.action, blinker.delayMillis);
                blinker.scheduled = true;
            }
        }
    }

    // Stops blinking the current time and makes it visible again.
    private void stopBlinking()
    {
        // Does nothing while currentTimeView has not been looked up, leaving any posted blink and
        // the scheduled flag as they are.
        if ((this.blinker != null)
                && (this.currentTimeView != null))
        {
            DelayedRunnable blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.action);
            blinker.scheduled = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        // Both modes come from the preferences file, so the indicators show the saved state even
        // before a playlist exists.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // ------------------------------------------------------------------
    // Playlist adapter callbacks
    // ------------------------------------------------------------------

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // For no selection, the index is -1.
        if (trackIndex < 0)
        {
            return;
        }

        // Playback goes through playTrack, which binds the service first if needed.
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // An invalid index or missing playlist leaves the menu empty, with no header.
        if ((this.playlist != null)
                && (this.playlist.isValidIndex(trackIndex)))
        {
            AudioItem trackItem = this.playlist.trackAt(trackIndex);

            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                // The track index is passed as the item id, which onContextItemSelected reads
                // back.
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, matching the check inside
            // setTrackAsSound.
            if ((this.ringtoneEnabled)
                    && (hasTelephony()))
            {
                menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // ------------------------------------------------------------------
    // Activity overrides
    // ------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio457297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array onCreate searches to find activityIndex.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both pending fields must still be set; a cancelled rationale clears them before the
        // settings screen is ever opened.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // If the write settings permission has been granted, continue with the pending request.
            if (this.canWriteSettings())
            {
                if ((this.pendingRequestType != -1)
                        && (this.pendingTrackIndex != -1))
                {
                    // Re-enters the normal path, which now checks the storage permission and may
                    // ask for it.
                    this.ensurePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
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
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist; with no bound service the click does nothing.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.requestType = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.currentIndex() : 0);
                    playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list it handles previous; otherwise only the
                // activity's current index moves and the rows redraw, without starting playback.
                if (this.isServicePlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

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
            else if (id == R.id.next)
            {
                // Same split as previous, with a MANUAL advance reason when the activity moves its
                // own index.
                if (this.isServicePlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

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
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, not the playlist field, so it matches the
                // indicator drawn by updateModeIndicators.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Track rows put the track index in the item id; -1 marks an item from another menu, which
        // the base class handles.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Showing the progress dialog makes onPrepareDialog start the metadata fetch for
        // trackInfoItem.
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
            if (this.playlist != null)
            {
                AudioItem trackItem = this.playlist.trackAt(trackIndex);

                if (trackItem != null)
                {
                    trackItem.source.isLive();
                    this.trackInfoItem = trackItem;
                    showDialog(UPDATE_TRACK_INFO_DIALOG);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case MENU_GROUP_SET_RINGTONE:
            {
                if (this.ringtoneEnabled)
                {
                    // Write settings access comes first; once granted, ensurePermission checks
                    // storage access, and the sound is set only after both.
                    if (canWriteSettings())
                    {
                        this.ensurePermission(PERMISSION_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
                    }
                }

                return true;
            }
            case MENU_GROUP_SET_NOTIFICATION:
            {
                if (this.notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        this.ensurePermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                    }
                }

                return true;
            }
            case MENU_GROUP_SET_ALARM:
            {
                if (this.alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        this.ensurePermission(PERMISSION_SET_ALARM, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(PERMISSION_SET_ALARM, trackIndex);
                    }
                }

                return true;
            }
            case MENU_GROUP_SHARE:
            {
                if (this.shareEnabled)
                {
                    // sendIntent stays null whenever the playlist or the item is missing, so a
                    // toast is shown instead of the chooser.
                    Intent sendIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.trackAt(trackIndex);

                        if (audioItem != null)
                        {
                            String text = getShareText(audioItem);
                            String shareText = (text.length() == 0)
                                    ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex))
                                    : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                return true;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.trackAt(trackIndex);

                    if ((trackItem != null)
                            && (trackItem.isCacheable())
                            && (!trackItem.source.isLive()))
                    {
                        // Each PendingIntent gets a fresh request code so an earlier one with the
                        // same action and component is not returned in its place with old extras,
                        // which flag 0 would otherwise do.
                        int requestCode = UniqueIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;

                        // Intent used to play the track once it has been downloaded.
                        Intent playIntent = new Intent("com.MelveFen.MaulidNabiLengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The playlist id, the manager's action prefix and the load intent let
                        // whatever fires the autoplay intent reload this playlist before playing.
                        playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio457297_PlaylistManager.getActionPrefix());

                        if ((title != null)
                                && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio457297_PlaylistManager.createLoadIntent(this, "Audio457297_playlist.json");
                        // The load intent is wrapped in its own PendingIntent with another unique
                        // request code.
                        playIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent means no download is queued; the toast is shown and
                        // the menu item still counts as handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras reaches the same service.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.enqueueDownload(trackItem.url, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                return true;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.trackAt(trackIndex);

                    if ((trackItem != null)
                            && (trackItem.isCacheable())
                            && (!trackItem.source.isLive()))
                    {
                        // Same direct-or-intent split as download-and-play, but with AUTOPLAY
                        // false and no follow-up intent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(trackItem.url);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", trackItem.url);
                        downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }

                return true;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if ((this.playlist != null)
                        && (this.audioCacheService != null))
                {
                    AudioItem trackItem = this.playlist.trackAt(trackIndex);

                    if (trackItem != null)
                    {
                        AudioCacheService service = this.audioCacheService;
                        String url = trackItem.url;

                        if ((service.audioCacheMap != null)
                                && (url != null)
                                && (url.length() > 0))
                        {
                            // Only items that are queued or downloading are cancelled; any other
                            // state leaves the download alone.
                            CacheItem.CacheState state = service.audioCacheMap.getState(url);

                            if ((state == CacheItem.CacheState.QUEUED)
                                    || (state == CacheItem.CacheState.DOWNLOADING))
                            {
                                Intent cancelIntent = new Intent("com.MelveFen.MaulidNabiLengkap.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", url);
                                // The cancel carries a timestamp and the current cache file name
                                // together with the URL.
                                cancelIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }

                return true;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
            {
                // Play and resume both restart through playTrack, which hands this playlist to the
                // service.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only when the service is on this playlist and canPlay accepts
                // the index.
                if ((this.audioService != null)
                        && (this.playlist != null)
                        && (this.playlist.matches(this.audioService.getPlaylist()))
                        && (this.playlist.canPlay(trackIndex)))
                {
                    this.audioService.requestType = 0;
                    this.audioService.setKeepPosition(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                return true;
            }
            case MENU_GROUP_STOP:
            {
                if ((this.audioService != null)
                        && (this.playlist != null)
                        && (this.playlist.matches(this.audioService.getPlaylist()))
                        && (this.playlist.canPlay(trackIndex)))
                {
                    this.audioService.requestType = 0;
                    this.audioService.setKeepPosition(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                return true;
            }
            case MENU_GROUP_RESTART:
            {
                if ((this.audioService != null)
                        && (this.playlist != null))
                {
                    boolean changed = false;

                    // On the playing list the service seeks to 0 and the cached position is reset;
                    // otherwise only the stored position is reset, and only with a bound cache
                    // service.
                    if ((this.playlist.matches(this.audioService.getPlaylist()))
                            && (this.playlist.canPlay(trackIndex)))
                    {
                        this.audioService.requestType = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemPosition(this.playlist.urlAt(trackIndex), 0);
                        }

                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemPosition(this.playlist.urlAt(trackIndex), 0);
                        changed = true;
                    }

                    // Rows redraw only when something changed, which requires at least one of the
                    // two reset paths.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            case MENU_GROUP_DELETE:
            {
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.trackAt(trackIndex);

                    if (trackItem != null)
                    {
                        // With the cache service bound the item is removed directly; otherwise a
                        // DELETE intent carries the URL to it.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.removeItem(trackItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", trackItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }

                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Used in onStart and onStop for the three receivers, so it must be set before the first
        // onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457297_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // The stub receives the controls layout; NO_ID keeps the id declared inside the
            // inflated layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause references may already be set, so they are looked up only when still
        // null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, as several methods read its adapter without
        // checking it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the activity list.
        if (activityIndex == -1)
        {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;

            for (int i = 0; i < activityClassNames.length; i++)
            {
                if (className.equals(prefix + activityClassNames[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // A pending fetch counts as showing track info too, so the playlist is requested with
            // maximum age 0 instead of one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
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

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags are restored here, so the else branch below keeps them when the
            // manager is still busy.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // A negative or missing extra means no autoplay.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // While the manager is already loading or expanding, no request is sent; its broadcast to
        // PlaylistManagerReceiver delivers the result.
        if (!Audio457297_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isSavedPlaylist(this);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is one day, or 0 while track info is showing or pending.
                loadPlaylistWithMaxAge(((!showingTrackInfo) && (!trackInfoPending)) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from the resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio457297/playlist_884405_729434_457297";
                builder.expandState = Playlist.Builder.ExpandState.NOT_EXPANDABLE;

                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio457297_track_files),
                        resources.getStringArray(R.array.Audio457297_track_titles),
                        resources.getStringArray(R.array.Audio457297_track_descriptions),
                        resources.getStringArray(R.array.Audio457297_track_types));

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                // The service is usually not bound yet here, so a pending autoplay waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isSavedPlaylist(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio457297_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply another color
        // later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Inflated on each creation, and the field is replaced so onPrepareDialog fills
                // the view of the current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag so a recreated activity does not show
                        // the dialog again.
                        Audio457297.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio457297.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case UPDATE_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request builds a
                // new one and fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio457297.this.trackInfoTask != null)
                        {
                            Audio457297.this.trackInfoTask.cancel(true);
                            Audio457297.this.trackInfoTask = null;
                            Audio457297.this.trackInfoItem = null;
                            Audio457297.this.removeDialog(UPDATE_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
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
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing visible the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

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

        // The refresh item exists only for saved playlists, and a spinner requested before the
        // menu was built starts here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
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
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running task is cancelled and references are dropped before the base class tears
        // down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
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
                // The item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first because the expanded playlist passes through
                // refreshPlaylistView, which scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Each repeat item acts only with a playlist; otherwise it falls to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.share:
            {
                String text = "";

                // Share prefers the service's now playing text plus a shareable URL, then the
                // activity's current track, and lastly the activity's title.
                if ((audioService != null)
                        && (audioService.isTrackLoaded()))
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null)
                            && (currentItem.hasShareableUrl()))
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                }
                else if ((playlist != null)
                        && (playlist.currentIndex() != -1))
                {
                    text = getShareText(playlist.currentTrack());
                }

                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex))
                        : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after the mode changes the item is also passed to the
                // base class.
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
                // The stop item counts as handled even without a bound service.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onPause is the last reliable point to store the scroll row before the activity may be
        // destroyed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // The fields are applied on every prepare, so a dialog restored after recreation shows
            // the saved text.
            if ((showingTrackInfo)
                    && (this.trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Set up the artist text view.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description follow the same rule:
                // heading, divider and text are visible only when the value is non-empty.
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set up the album text view.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set up the year view.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set up the shoutcast view.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set up the description view.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null)
                        {
                            // Posted so the scroll happens after the new description has been laid
                            // out; scrolling earlier would be limited by the old height.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, Audio457297.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == UPDATE_TRACK_INFO_DIALOG)
        {
            // Each prepare of the progress dialog starts one fetch for trackInfoItem, chosen by
            // track kind: stream, asset or other file.
            final AudioItem trackItem = this.trackInfoItem;

            if (trackItem != null)
            {
                if (trackItem.source.isLive())
                {
                    // A URL equal to lastBadUrl skips the network fetch and shows empty stream
                    // metadata.
                    if (isNewUrl(trackItem.url))
                    {
                        StreamInfoListener streamListener = new StreamInfoListener()
                        {
                            @Override
                            public void onComplete(StreamMetadata metadata)
                            {
                                Audio457297.this.showStreamTrackInfo(trackItem, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                        return;
                    }

                    showStreamTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }

                FileInfoListener fileListener = new FileInfoListener()
                {
                    @Override
                    public void onComplete(MediaMetadataRetriever retriever)
                    {
                        // Task and item are cleared before the progress dialog is removed so a
                        // later request starts clean.
                        Audio457297.this.trackInfoTask = null;
                        Audio457297.this.trackInfoItem = null;
                        Audio457297.this.removeDialog(UPDATE_TRACK_INFO_DIALOG);

                        String title = null;
                        String album = "";
                        String artist = "";
                        String year = "";

                        // A null retriever leaves the item's own title and empty artist, album and
                        // year.
                        if (retriever != null)
                        {
                            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            try
                            {
                                // The retriever is released once its fields are read; a failure is
                                // only printed.
                                retriever.release();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // A metadata title wins over the playlist title, and an empty one falls
                        // back to it.
                        Audio457297.this.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
                        Audio457297.this.trackInfoAlbum = album;
                        Audio457297.this.trackInfoArtist = artist;
                        Audio457297.this.trackInfoYear = year;
                        Audio457297.this.trackInfoShoutcast = "";
                        Audio457297.this.trackInfoDescription = trackItem.description;
                        Audio457297.this.trackInfoScrollY = 0;
                        Audio457297.this.showingTrackInfo = true;
                        Audio457297.this.showDialog(TRACK_INFO_DIALOG);
                    }
                };

                if (trackItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    trackInfoTask = task;

                    try
                    {
                        String url = trackItem.url;
                        // Assets live under the playlist folder when it is set: folder "audio" and
                        // url "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
                        String folder = playlist.folder;
                        String filename = ((folder != null) && (!"".equals(folder)))
                                ? folder + "/" + url
                                : url;
                        task.execute(getAssets().openFd(filename));
                        return;
                    }
                    catch (IOException exception)
                    {
                        // On failure the dialog is filled from the playlist item alone, posted
                        // like the other result paths.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio457297.this.removeDialog(UPDATE_TRACK_INFO_DIALOG);
                                    Audio457297.this.trackInfoTitle = trackItem.title;
                                    Audio457297.this.trackInfoAlbum = "";
                                    Audio457297.this.trackInfoArtist = "";
                                    Audio457297.this.trackInfoYear = "";
                                    Audio457297.this.trackInfoShoutcast = "";
                                    Audio457297.this.trackInfoDescription = trackItem.description;
                                    Audio457297.this.trackInfoScrollY = 0;
                                    Audio457297.this.showingTrackInfo = true;
                                    Audio457297.this.showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other track is read by URL through FileInfoTask.
                FileInfoTask task = new FileInfoTask(fileListener);
                trackInfoTask = task;
                task.execute(trackItem.url);
                return;
            }

            // With no track to fetch, the restored progress dialog is removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio457297.this.removeDialog(UPDATE_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                // The submenu's radio items are checked from the saved modes each time the menu
                // opens.
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        resourceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resourceId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(resourceId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
            {
                // grantResults can be empty when the request is interrupted. pendingTrackIndex
                // still holds the track chosen before the request.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_SET_NOTIFICATION:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_SET_ALARM:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                // Codes other than the three request types go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending request and track index.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only saved playlists are refreshed. A status of EXPANDED expands again from resources,
        // SAVED reloads with the one-day maximum age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio457297_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
        // Set when the system retains state across a configuration change and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            // Stored only while a fetch is pending; onCreate treats its presence as a pending
            // track info request.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is captured only while the dialog is showing and its view exists; otherwise
        // the last stored value is kept.
        if ((showingTrackInfo)
                && (trackInfoView != null))
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action so the service is created with the player type extra;
        // serviceBinding keeps a second onStart from binding again before it connects.
        if ((!serviceBound)
                && (!serviceBinding))
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.MelveFen.MaulidNabiLengkap.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is bound on each start while unbound; its connection also starts
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, with the local
        // broadcast manager, so only broadcasts sent within this app reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before a connection arrives this shows the empty no-track state; onServiceConnected
        // redraws it.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if ((playlistExpandable)
                && (!Audio457297_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelling stops the per-track loop, which checks isCancelled on each iteration.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was made, connected or not, and clears serviceBinding so the next
        // onStart binds again.
        if (serviceBinding)
        {
            unbindService(audioConnection);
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

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed on stop; onCreateOptionsMenu restores it while refreshAnimating
        // is set.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // -1 means no swatch, and the control strip keeps its background.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlStrip = (LinearLayout)findViewById(R.id.music_controls);

            if (controlStrip != null)
            {
                controlStrip.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color may also be -1, in which case applyToolbarTheme falls back to the
        // toolbar theme.
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // ------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both broadcast actions from SetRingtoneService are recognised, and neither changes
            // the activity.
            String action = intent.getAction();

            if ("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // We don't have to do anything here.
            }
            else if ("com.MelveFen.MaulidNabiLengkap.SetRingtoneService.ERROR".equals(action))
            {
                // We don't have to do anything here.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service gets the new list when it
                // has none or when its list matches the old one.
                boolean needToQueue = ((Audio457297.this.audioService != null)
                        && ((Audio457297.this.audioService.getPlaylist() == null)
                        || (Audio457297.this.audioService.getPlaylist().matches(Audio457297.this.playlist))));

                // Keep the repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = Audio457297.this.getRepeatMode();
                // The modes are read before the loaded playlist takes over, so the saved modes
                // overwrite whatever the file held.
                Playlist.ShuffleMode shuffleMode = Audio457297.this.getShuffleMode();

                // The manager passes the loaded playlist back through its static getter, not in
                // the intent.
                Playlist playlist = Audio457297_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio457297.this.playlist = playlist;
                    Audio457297.this.playlist.repeatMode = repeatMode;
                    Audio457297.this.playlist.shuffleMode = shuffleMode;

                    Audio457297.this.syncServicePlaylist(Audio457297.this.playlist);
                    Audio457297.this.refreshPlaylistView();
                    Audio457297.this.updateModeIndicators();
                    // The loaded list is written back at once with the modes just applied.
                    Audio457297.this.savePlaylist();

                    if (needToQueue)
                    {
                        Audio457297.this.audioService.setPlaylist(Audio457297.this.playlist);
                        Audio457297.this.audioService.requestType = 0;
                    }

                    Audio457297.this.updateControls();

                    // Blinking restarts if the service is paused on the newly installed list.
                    if ((Audio457297.this.audioService != null)
                            && (Audio457297.this.isServicePlayingPlaylist())
                            && (Audio457297.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused))
                    {
                        Audio457297.this.startBlinking();
                    }
                }

                return;
            }

            if ("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist the list is rebuilt from resources, and the
                // spinner starts.
                Audio457297.this.expandPlaylist();
                return;
            }

            if ("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED without the save, which SAVE_AFTER_EXPANDING
                // leaves to the manager.
                boolean needToQueue = ((Audio457297.this.audioService != null)
                        && ((Audio457297.this.audioService.getPlaylist() == null)
                        || (Audio457297.this.audioService.getPlaylist().matches(Audio457297.this.playlist))));

                // Keep the repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = Audio457297.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio457297.this.getShuffleMode();

                Playlist playlist = Audio457297_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio457297.this.playlist = playlist;
                    Audio457297.this.playlist.repeatMode = repeatMode;
                    Audio457297.this.playlist.shuffleMode = shuffleMode;

                    Audio457297.this.syncServicePlaylist(Audio457297.this.playlist);
                    Audio457297.this.refreshPlaylistView();
                    Audio457297.this.updateModeIndicators();

                    if (needToQueue)
                    {
                        Audio457297.this.audioService.setPlaylist(Audio457297.this.playlist);
                        Audio457297.this.audioService.requestType = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio457297.this.stopRefreshAnimation();
                return;
            }

            if ((!"com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                String stringStatus = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.STATUS");

                if (stringStatus != null)
                {
                    // Only ERROR_EXPANDING has a visible effect: the spinner stops. Saving and
                    // loading errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            Audio457297.this.stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                        {
                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts while the service is using another playlist.
            if (!Audio457297.this.isServicePlayingPlaylist())
            {
                return;
            }

            if ("com.MelveFen.MaulidNabiLengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.STATE");
                intent.getIntExtra("com.MelveFen.MaulidNabiLengkap.extra.PLAYER_TYPE", 0);

                // The state arrives as the enum name and is turned back with valueOf.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        // Preparing shows the new track's text and the pause button, and resets
                        // progress before the service reports a position.
                        if (Audio457297.this.audioService != null)
                        {
                            Audio457297.this.setTrackTitle(Audio457297.this.audioService.getNowPlayingText());
                        }

                        Audio457297.this.updatePlayPauseButtons(true);
                        Audio457297.this.stopBlinking();

                        if (Audio457297.this.seekBar != null)
                        {
                            Audio457297.this.seekBar.setProgress(0);
                        }

                        Audio457297.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // After a stop the title is blanked, unless it already shows no_track.
                        Audio457297.this.resetProgress();
                        Audio457297.this.updatePlayPauseButtons(false);
                        Audio457297.this.stopBlinking();

                        if ((Audio457297.this.statusText != null)
                                && (!Audio457297.this.statusText.equals(Audio457297.this.getString(R.string.no_track))))
                        {
                            Audio457297.this.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        // Playing goes through updateControls, which sets the duration and starts
                        // the progress loop.
                        Audio457297.this.updateControls();
                        Audio457297.this.updatePlayPauseButtons(true);
                        Audio457297.this.stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        Audio457297.this.updatePlayPauseButtons(false);
                        // Paused keeps the position and starts the blinking time display.
                        Audio457297.this.startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = Audio457297.this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.MelveFen.MaulidNabiLengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio457297.this.seekBar != null)
                {
                    // A missing position extra gives 0, which shows as the start of the track.
                    int position = intent.getIntExtra("com.MelveFen.MaulidNabiLengkap.extra.SEEK_POSITION", 0);
                    Audio457297.this.seekBar.setProgress(position);
                    Audio457297.this.setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.MelveFen.MaulidNabiLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; when the service is stopped and a real title is
                // showing, the title is blanked instead, as in the Stopped branch.
                if ((text == null)
                        || (text.length() == 0))
                {
                    text = Audio457297.this.getString(R.string.no_track);
                }
                else if ((Audio457297.this.audioService != null)
                        && (Audio457297.this.audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                        && (Audio457297.this.statusText != null)
                        && (!Audio457297.this.statusText.equals(Audio457297.this.getString(R.string.no_track))))
                {
                    text = "";
                }

                Audio457297.this.setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED needs no handling here; an ERROR broadcast's message replaces the
            // title until updateControls or another broadcast overwrites it.
            if ((!"com.MelveFen.MaulidNabiLengkap.broadcast.TRACK_CHANGED".equals(action))
                    && ("com.MelveFen.MaulidNabiLengkap.broadcast.ERROR".equals(action)))
            {
                String message = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    Audio457297.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items up to date.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the background work reads the playlist, both
         * services and the recycler through it.
         */
        Audio457297 activity;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            // Becomes true whenever a cache entry was changed, and onPostExecute then redraws the
            // list.
            boolean save = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;

            if ((playlist != null)
                    && (audioCacheService != null))
            {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as present, since this pass only checks whether
                // files exist.
                boolean externalStoragePresent = (Environment.MEDIA_MOUNTED.equals(storageState))
                        || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                // Decides whether queued items may start downloading in this pass.
                boolean allowDownloads = ConnectionPolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Without the service on this playlist, the empty item stands in for the
                    // current one, so no track counts as current.
                    boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (serviceHasPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.trackAt(i);

                        if (item != null)
                        {
                            String url = item.url;
                            // URLs are compared after normalizeUrl and ignoring case, so two
                            // spellings of the same address both match the current item.
                            boolean isCurrentItem = ((currentItem != null)
                                    && (item.url != null)
                                    && (currentItem.url != null))
                                    && (AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)));

                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // A pinned entry whose file is gone loses its flag; a downloaded
                                // entry gets the flag when its file exists and drops to NONE when
                                // it does not.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = ((externalStoragePresent)
                                            && (activity.cacheFileExists(cacheItem.path)));

                                    if (!fileExists)
                                    {
                                        audioCacheService.setItemFlag(url, false);
                                        save = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = ((externalStoragePresent)
                                            && (activity.cacheFileExists(cacheItem.path)));

                                    if (fileExists)
                                    {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    save = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading when the connection policy
                                // allows, but only cacheable, non-live tracks.
                                if ((allowDownloads)
                                        && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable())
                                            && (!item.source.isLive()))
                                    {
                                        audioCacheService.download(item.url);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!serviceHasPlaylist)
                                        || (!isCurrentItem)))
                                {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    save = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if ((serviceHasPlaylist)
                                    && (isCurrentItem))
                            {
                                CacheItem.CacheState newCacheState = null;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (newCacheState != null)
                                {
                                    audioCacheService.setItemStatus(url, newCacheState);
                                    save = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.trackAt(i);

                        if (item != null)
                        {
                            String url = item.url;

                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = ((externalStoragePresent)
                                            && (activity.cacheFileExists(cacheItem.path)));

                                    if (!fileExists)
                                    {
                                        audioCacheService.setItemFlag(url, false);
                                        save = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = ((externalStoragePresent)
                                            && (activity.cacheFileExists(cacheItem.path)));

                                    if (fileExists)
                                    {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    save = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(save);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean save = (Boolean)result;

            // Rows redraw only when the task was not cancelled, something changed and the recycler
            // still exists.
            if ((!isCancelled())
                    && (save)
                    && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
