/*
 * Plays a playlist's tracks through one MediaPlayer that is rebuilt for each track. Clients bind
 * to reach the instance through LocalBinder, call setPlaylist and the setters, and send PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT as start intents. Every change of state, track or title goes out
 * as a local broadcast. A PLAY for a playlist the service doesn't hold fires the intent's load
 * PendingIntent and waits. The playlist manager later calls the static onPlaylistLoaded hook,
 * which moves to the main thread and plays the remembered index. While it lives, the service stays
 * bound to AudioCacheService, so cached URL tracks play from their local file.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. Clients bind it, hand it a playlist and
 * drive it with start intents; it reports its state through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.MelveFen.MaulidNabiLengkap.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    // The created instance, which the playlist manager's hooks hand playlists to.
    private static volatile AudioService running;

    public int requestType;

    /**
     * Tied to the main looper, so hook calls from other threads run on the thread that owns the
     * player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until release or completion. Position, duration and seekTo check
     * it because the player can't be queried before it is prepared.
     */
    private boolean trackLoaded;
    /**
     * When set, a non-paused replay of the same track restarts from the current position instead
     * of from 0.
     */
    private boolean keepPosition;
    private int startPosition;
    // Id of the playlist a PLAY intent waits for, and the track to play once it arrives.
    private volatile String waitingId;
    private int waitingIndex;
    // The cache service, bound while this service lives: a cached URL track plays from its file.
    private AudioCacheService cacheService;
    /**
     * Set when a non-asset track was opened from its cache file; isStreaming then reports false.
     */
    private boolean playingFile;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes the bound service hands back a LocalBinder that wraps the
            // AudioCacheService instance.
            AudioService.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            AudioService.this.cacheService = null;
        }
    };

    /**
     * Called by the playlist manager on its worker thread with a loaded playlist. The running
     * service takes it on its main thread if it waits for that id.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = running;

        // This is checked on the calling thread first, so unrelated playlists post nothing.
        if ((service != null)
                && (loaded != null)
                && (loaded.id != null)
                && (loaded.id.equals(service.waitingId)))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again on the main thread because a later PLAY or a failed send may
                    // have replaced or cleared waitingId in the meantime.
                    if (loaded.id.equals(service.waitingId))
                    {
                        service.waitingId = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingIndex);
                    }
                }
            });
        }
    }

    /**
     * An expanded playlist is handled exactly like a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = this;
        // BIND_AUTO_CREATE starts the cache service if needed. cacheService stays null until the
        // connection arrives, and play treats that as not cached.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        this.release();
        this.unbindService(this.cacheConnection);
        // Clearing this makes later hook calls find no service and do nothing.
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder, and every one of them leads to this instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent counts as no action, so nothing happens and only the return value applies.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
        {
            // A missing index defaults to 0, the first track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

            // Without the playlist the intent names, load it and play once a hook hands it over.
            if ((playlistId != null)
                    && (loadIntent != null)
                    && ((this.playlist == null) || (!playlistId.equals(this.playlist.id))))
            {
                // The index and id are stored before send because the load may finish and call the
                // hook right away.
                this.waitingIndex = index;
                this.waitingId = playlistId;

                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // The send failed, so waiting stops and no later hook will play anything.
                    this.waitingId = null;
                }
            }
            else
            {
                // Reached when the playlist already matches, or when no id or load intent was
                // given. Without a playlist, play does nothing.
                this.play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // Pause applies only while playing. During Preparing it is ignored, and playback still
            // starts once the player is prepared.
            if (this.state == PlaybackState.Playing)
            {
                this.player.pause();
                this.setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            this.stop();
        }
        else if ((ACTION_PREVIOUS.equals(action))
                && (this.playlist != null))
        {
            // previous() and advance() move the playlist's own index, which is then read back to
            // choose the track.
            this.playlist.previous();
            this.play(this.playlist.currentIndex());
        }
        else if ((ACTION_NEXT.equals(action))
                && (this.playlist != null))
        {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            this.play(this.playlist.currentIndex());
        }

        // START_NOT_STICKY: if the process is killed, the system won't restart the service to
        // redeliver anything.
        return START_NOT_STICKY;
    }

    // Makes the track at index current and plays it; the paused current track resumes.
    private void play(int index)
    {
        // With no playlist or a null track, the call returns without touching the player or the
        // state.
        AudioItem track = (this.playlist != null) ? this.playlist.trackAt(index) : null;

        if (track == null)
        {
            return;
        }

        this.playlist.setCurrentIndex(index);
        // Equality covers every field, so an equal item from a reloaded playlist counts as the
        // same track.
        boolean sameTrack = AudioItem.sameItem(track, this.currentItem);

        if ((sameTrack)
                && (this.state == PlaybackState.Paused))
        {
            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }

        // Read before release, which clears trackLoaded. For example, the same track at 42000 ms
        // with keepPosition set restarts at 42000, and an unloaded player's -1 becomes 0.
        this.startPosition = ((sameTrack) && (this.keepPosition)) ? Math.max(this.getCurrentPosition(), 0) : 0;
        this.release();
        // Read after release but before currentItem changes, so this holds the old track's text
        // for the comparison below.
        String oldTitle = this.getNowPlayingText();
        this.currentItem = track;

        if (!sameTrack)
        {
            this.send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }

        if (!this.getNowPlayingText().equals(oldTitle))
        {
            this.send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", this.getNowPlayingText()));
        }

        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // Preparing is broadcast before the source is set, so listeners see it even when opening
        // fails at once and fail() moves the state to Stopped.
        this.setState(PlaybackState.Preparing);

        try
        {
            if (track.isAsset())
            {
                // An asset's path is the playlist folder joined with the track's url.
                AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.folder + "/" + track.url);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Once setDataSource returns, the player holds its own reference to the file, so
                // the descriptor can be closed before preparing.
                fd.close();
            }
            else
            {
                // The cache is consulted only while bound; otherwise the URL is played straight
                // from the network.
                this.playingFile = (this.cacheService != null) && (this.cacheService.isCached(track.url));
                this.player.setDataSource((this.playingFile) ? this.cacheService.getPath(track.url) : track.url);
            }

            // Preparation is asynchronous: onPrepared or onError follows later through the
            // listeners set above.
            this.player.prepareAsync();
        }
        catch (IOException e)
        {
            // Only an IOException leads to fail here; other exceptions from setDataSource
            // propagate to the caller.
            this.fail();
        }
    }

    private void stop()
    {
        this.release();
        this.setState(PlaybackState.Stopped);
    }

    private void release()
    {
        // Cleared first, so position queries answer -1 and seeks do nothing once the player is
        // gone.
        this.trackLoaded = false;

        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
    }

    // The track can't be opened or played: stop, then report it.
    private void fail()
    {
        this.stop();
        this.send(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, this.getNowPlayingText())));
    }

    private void setState(PlaybackState newState)
    {
        this.state = newState;

        if (this.playlist != null)
        {
            // Mirrored into the playlist, so code that holds only the playlist can read the player
            // state.
            this.playlist.playerState = newState;
        }

        // The player type is sent as an ordinal, so receivers compare it with
        // PlayerType.STREAM.ordinal().
        this.send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        this.trackLoaded = true;

        // A seek happens only for a positive saved position; 0 starts at the beginning anyway.
        if (this.startPosition > 0)
        {
            mp.seekTo(this.startPosition);
        }

        mp.start();
        this.setState(PlaybackState.Playing);
    }

    // The repeat mode decides: the playlist moves to the next track to play, or there is none.
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Cleared before advancing, so queries made during the switch don't read the finished
        // player.
        this.trackLoaded = false;

        if ((this.playlist != null)
                && (this.playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)))
        {
            this.play(this.playlist.currentIndex());
        }
        else
        {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void seekTo(int ms)
    {
        // Ignored until the track is prepared. The broadcast carries the requested ms, not a
        // position read back from the player.
        if (this.trackLoaded)
        {
            this.player.seekTo(ms);
            this.send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public Playlist getPlaylist()
    {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        // A new playlist takes the current state at once, before any of its tracks play.
        if (playlist != null)
        {
            playlist.playerState = this.state;
        }
    }

    public void setKeepPosition(boolean keepPosition)
    {
        this.keepPosition = keepPosition;
    }

    public PlaybackState getPlayerState()
    {
        return this.state;
    }

    public boolean isPlaying()
    {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded()
    {
        return this.trackLoaded;
    }

    public boolean isStreaming()
    {
        // True for a non-asset track that is not played from a cache file, such as a live stream
        // or an uncached URL.
        return (this.currentItem != null) && (!this.currentItem.isAsset()) && (!this.playingFile);
    }

    public int getCurrentPosition()
    {
        // -1 means no track is prepared; getDuration below follows the same rule.
        return (this.trackLoaded) ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return (this.trackLoaded) ? this.player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        // Returns an empty string rather than null, so the title comparison in play never meets
        // null.
        return ((this.currentItem != null) && (this.currentItem.title != null)) ? this.currentItem.title : "";
    }

    public AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the repeat mode reads as OFF, and setRepeatMode below is ignored.
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist the shuffle mode reads as SEQUENTIAL.
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        // These getters expose the action strings so that clients can build start intents that
        // match the checks in onStartCommand.
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
