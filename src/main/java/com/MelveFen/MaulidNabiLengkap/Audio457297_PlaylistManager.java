/*
 * Runs playlist work on the service's single background thread: loading a playlist file, saving
 * the current playlist, and expanding it with string-array resources. Each request is chosen by
 * its intent action in onHandleIntent, which sets a status, does the work and reports the outcome
 * through local broadcasts. The status is also stored in shared preferences so the static helpers
 * can query it from other components. The static current playlist links the actions: load and
 * expand replace it, save and expand read it. Cancel intents are handled in onStartCommand, so
 * they can reach work that is already running on the worker thread.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio457297_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio457297_PlaylistManager() {
        super("Audio457297_PlaylistManager");
    }

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; SAVE and EXPAND act on whatever it holds when
     * they run.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the file or expansion in progress
     * from another thread.
     */
    private volatile Playlist.Builder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;

    private static final String ACTION_PREFIX = "com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.MelveFen.MaulidNabiLengkap.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less means no age limit; when the extra is absent, onHandleIntent uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The status is persisted under this name so readStatus works without a service instance.
     */
    private static final String SP_NAME = "com.MelveFen.MaulidNabiLengkap.Audio457297.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Creates an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Zero as the maximum age makes loadPlaylist accept the file however old it is.
        return new Intent(ACTION_LOAD, null, context, Audio457297_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or hits an
     * I/O error; each null case except cancellation and a FAILED file state sets a matching
     * status. Example: maximum age one day (86,400,000 ms) and a file modified two days before
     * `now` gives age 172,800,000, so the status is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);

                // A cancelled load sets no status here; onHandleIntent sees the cancellation and
                // reports it.
                if (!this.playlistFile.isCancelled()) {
                    boolean failed = this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED;

                    if (!failed) {
                        // A negative age, from a modification time after `now`, is rejected unless
                        // the limit is disabled.
                        long age = now - this.playlistFile.lastModified;

                        // A non-positive maximum age accepts any file.
                        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                            playlist = new Playlist(this.playlistFile, this);

                            setStatus(PlaylistStatus.FRESH);
                            // The audio service learns of the playlist before any broadcast goes
                            // out.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call, possibly from an earlier
     * run; UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);

        if (sp != null && sp.contains(SP_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that a later SAVE or EXPAND request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED and broadcasts the filename; a null playlist, a null or empty
     * filename, or an I/O error leads instead to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (this.playlistFile == null)
                return;
            try {
                // onDestroy reads this state: a file left in WRITING while the status is not
                // SAVING is marked CANCELLED.
                this.playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                DataOutputStream stream = null;

                try {
                    // If filename exists it will be overwritten.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.playlistFile.write(stream);
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
                } catch (IOException e) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    // Rethrown so SAVED and the success broadcast are skipped and the outer catch
                    // falls through to the error path.
                    throw e;
                } finally {
                    // Runs after both success and failure, so the stream is flushed and closed
                    // either way.
                    if (stream != null) {
                        try {
                            stream.flush();
                            stream.close();
                        } catch (IOException e) {
                            // Closing also releases the file when the flush failed.
                            stream.close();
                            throw e;
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                // Broadcast...
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path clear of the error status and broadcast
                // below.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is written before this returns and readStatus
     * called right afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(SP_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name so receivers can tell which operation failed and how;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers depend on setStatus having run, so they report nothing for work that has
     * not started.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled; every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is not marked cancelled, so only a pending or in-progress load file
        // is.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                    || this.playlistFile.state == Playlist.PlaylistFile.FileState.WRITING) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Only an expansion still pending or running is cancelled; a finished one is left alone.
        if (this.playlistExpander != null) {
            if (this.playlistExpander.expandState == Playlist.Builder.ExpandState.PENDING
                    || this.playlistExpander.expandState == Playlist.Builder.ExpandState.RUNNING) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @SuppressWarnings("IfMayBeConditional")
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action that matches none of the constants, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so even a loaded playlist is
                    // reported as CANCELLED_LOADING, although loadPlaylist has already passed it
                    // to the audio service.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, then replaces it with
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();

                if (playlist != null) {
                    // Captured here so the broadcasts after expansion can name the playlist.
                    String id = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here; with a null filename and the flag
                    // set, saveFlag is true and savePlaylist then ends with ERROR_SAVING after the
                    // EXPANDED broadcast.
                    boolean saveFlag = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this request started skips the expansion
                    // completely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.Builder(playlist.id, playlist.folder);

                            if (this.playlistExpander != null) {
                                String files[] = resources.getStringArray(filesArrayId);
                                String titles[] = resources.getStringArray(titlesArrayId);
                                String descriptions[] = resources.getStringArray(descriptionsArrayId);
                                String trackTypes[] = resources.getStringArray(trackTypesArrayId);

                                // The builder starts from the current playlist's arrays, then
                                // receives the four resource arrays through expand before build
                                // produces the new playlist.
                                this.playlistExpander.files = playlist.files;
                                this.playlistExpander.descriptions = playlist.descriptions;
                                this.playlistExpander.titles = playlist.titles;
                                this.playlistExpander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = this.playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with loading, cancellation outranks a result, so a built playlist is
                    // dropped if the builder reports it was cancelled.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // Order on success: status, audio service, broadcast (which makes the
                        // expanded playlist current), then the optional save, whose own status
                        // replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveFlag) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist exists, so neither a filename nor an id is broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not after queued work, so a cancel
        // takes effect on the request currently running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also makes the loaded playlist current before telling receivers its filename and id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status sent lets receivers tell a stale file from a missing one or a read error.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the current playlist with the expanded one, so later SAVE and EXPAND requests work
     * on it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


}
