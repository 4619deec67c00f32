/*
 * Keeps a map of audio URLs to cached files for one cache file at a time, starts downloads, loads
 * and saves of that map through other services, and applies their results as they come back as
 * local broadcasts. Requests arrive as start intents in onStartCommand or as direct calls through
 * the binder, and both end in the same methods. enqueueDownload counts active downloads and holds
 * a foreground notification; the receivers update item states, count down, and when the count
 * reaches zero they save if anything changed and leave the foreground. Maps are shared through a
 * static registry keyed by file name, which is filled before a file name is handed to another
 * service. savingFilename and loadingFilename allow one save and one load per name in flight, and
 * the lastActivityTime and lastSavedTime stamps decide whether a save is needed.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through LocalBinder in onBind or started with AudioCache action intents; both routes
 * change the same audioCacheMap and counters.
 */
public class AudioCacheService extends Service implements AudioCacheListener
	{
	/**
	 * Name of the cache file the current map belongs to, empty until setCurrentFile runs. Download
	 * intents carry it as AUDIO_CACHE_FILENAME, and the receivers compare it back to tell whether
	 * a result belongs to this map.
	 */
	String currentFilename = "";

	/**
	 * Millisecond stamps compared by isChangedSinceSave. A save starts only when activity is
	 * newer: activity at 5000 with a save at 4000 starts one, while activity at 5000 with a save
	 * at 6000 does not.
	 */
	private long lastActivityTime;
	/**
	 * Set only when a SAVED result for savingFilename arrives, never when a save starts.
	 */
	private long lastSavedTime;

	/**
	 * Name of a load waiting for a running save; each save result (SAVED, CANCELLED or ERROR)
	 * starts it and clears it, and loadCache clears it when it starts that same name itself.
	 */
	private String queuedFilename = "";

	/**
	 * Downloads started by enqueueDownload whose result has not yet been counted; the service
	 * stays in the foreground while this is above zero. Each countdown clamps it at zero, so an
	 * extra result cannot push it negative.
	 */
	private int activeDownloads;

	/**
	 * URLs with a download in progress; set to null rather than left empty once the last one
	 * leaves, so every reader checks for null first. A URL found here makes enqueueDownload return
	 * at once instead of starting a second download.
	 */
	private Set<String> pendingUrls;

	/**
	 * Static, so a map outlives a single service instance; a ConcurrentHashMap because it is
	 * created lazily and may be read from other threads. Keys are cache file names.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry;


	/**
	 * Stores cache under filename, or removes the entry when cache is null; an empty or null name
	 * is ignored. The registry is created on first use, so getCacheMap returns null before any
	 * registration.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
		{
		if (filename != null && filename.length() > 0)
			{
			if (AudioCacheService.cacheRegistry == null) AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

			if (AudioCacheService.cacheRegistry != null)
				{
				if (cache != null)
					AudioCacheService.cacheRegistry.put(filename, cache);
				else
					AudioCacheService.cacheRegistry.remove(filename);
				}
			}
		}


	/**
	 * Null for an empty name, before the registry exists, or when nothing is registered under the
	 * name; setCurrentFile takes null to mean the map must be loaded from file.
	 */
	public static AudioCacheMap getCacheMap(String filename)
		{
		if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null)
			return AudioCacheService.cacheRegistry.get(filename);

		return null;
		}


	/**
	 * Reads the flag markNotFound writes into the service's private preferences under "notfound_"
	 * plus the name; an empty name and a missing key both give false.
	 */
	static boolean isNotFound(Context context, String filename)
		{
		boolean notFound = false;

		if (filename.length() > 0)
			{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
				{
				notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

		return notFound;
		}


	/**
	 * Called when a merge-and-delete load finds its file missing, or after it has merged and
	 * deleted the file. apply writes to disk in the background but updates the in-memory
	 * preferences at once, so isNotFound sees the flag straight away.
	 */
	static private void markNotFound(Context context, String filename)
		{
		if (filename != null && filename.length() > 0)
			{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
					{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
					}
				}
			}
		}


	/**
	 * Both stamps start at zero, so a fresh service reports no change until the first activity.
	 */
	private boolean isChangedSinceSave()
		{
		return (lastActivityTime > lastSavedTime);
		}


	/**
	 * Runs when the download count reaches zero and in onDestroy; it saves under currentFilename
	 * only when something changed after the last confirmed save.
	 */
	private void saveIfChanged()
		{
		if (isChangedSinceSave()) startSaver(currentFilename, audioCacheMap);
		}




	/**
	 * Hands the save to AudioCacheSaver. The intent carries only the file name, so the map is
	 * registered under that name first. A second save of the same name is refused until a SAVED,
	 * CANCELLED or ERROR result clears savingFilename; a save of another name is not refused and
	 * replaces savingFilename, so results for the earlier name are then ignored.
	 */
	void startSaver(String filename, AudioCacheMap cacheMap)
		{
		if (filename != null && filename.length() > 0 && cacheMap != null && ((savingFilename == null) || (!filename.equals(savingFilename))))
			{
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, cacheMap);

			saveIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", filename);

			savingFilename = filename;

			// From Android O the started service must call startForeground soon after starting;
			// ContextCompat falls back to startService on older versions.
			ContextCompat.startForegroundService(this, saveIntent);
			}
		}


	// Switches to the map registered for filename, loading it if none is registered
	final void setCurrentFile(String filename, boolean mergeFromCurrent)
		{
		// A registered map is preferred to the current one. With mergeFromCurrent, the current
		// map's items are merged into it before it replaces the current map, and a map is never
		// merged into itself.
		AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);

		if (newMap == null)
			{
			// assume we are moving from no cache - create map and load it
			this.audioCacheMap = new AudioCacheMap(this.mapListener);
			// The constructor takes only mapListener, so itemListener is set by hand; without it,
			// status changes would neither be broadcast nor stamp activity.
			this.audioCacheMap.itemListener = this.itemListener;

			// Registered before the load starts, so the name points to this instance while
			// AudioCacheLoader runs; loadCache does nothing if a load of the same name is already
			// running.
			AudioCacheService.registerCache(filename, this.audioCacheMap);
			// Load
			this.loadCache(filename);
			}
		else
			{
			// Start with newMap
			newMap.mapListener = this.mapListener;
			newMap.itemListener = this.itemListener;

			if (mergeFromCurrent && (this.audioCacheMap != null) && (newMap != this.audioCacheMap))
				{
				newMap.mergeFrom(this.audioCacheMap);
				}
			this.audioCacheMap = newMap;
			}

		// Set last, after the map is chosen, so that currentFilename and audioCacheMap change
		// together.
		this.currentFilename = filename;
		}


	/**
	 * A plain download with no overwrite and no autoplay; it follows the same return rules as
	 * enqueueDownload.
	 */
	public final boolean download(String url)
		{
		return enqueueDownload(url, false, false, null);
		}


	/**
	 * Returns true when the URL is already downloading, is already cached with its file present,
	 * or a download was started. Returns false when there is no map, the URL is empty, or storage
	 * is unavailable. A cached URL whose file has gone missing falls through and is downloaded
	 * again. overwrite only decides whether the cache check is skipped; the downloader always gets
	 * OVERWRITE false.
	 */
	public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
		{
		// Checked first, so that a repeated request for a running download is not counted twice in
		// activeDownloads.
		if (isPending(url)) return true;

		if (audioCacheMap != null && url != null && url.length() > 0)
			{
			if (! overwrite && audioCacheMap.isCached(url))
				{
				String path = audioCacheMap.getPath(url);

				// already downloaded, nothing to fetch
				if (new File(path).exists())
					{
					// The status and broadcast go out even though nothing is fetched, so listeners
					// hear about the file as they would after a download; activeDownloads is not
					// touched, because no downloader result will follow.
					audioCacheMap.setStatus(url, CacheItem.CacheState.READY);

					Intent localIntent = new Intent();

					localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", url);
					localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH", path);
					this.cacheBroadcaster.sendBroadcast(localIntent);
					return true;
					}
				}

			if (Storage.isAvailable())
				{
				// Counted and shown only when a download really starts, since only then does a
				// result arrive to count it down. The builder is shared, so the text is reset to
				// empty here, which clears the file name left by an earlier progress update.
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Incremented before the downloader starts. Every DOWNLOADED, CANCELLED or ERROR
				// result that passes the pending or current-cache test decrements it again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				// Stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
				audioCacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

				// mkdirs returns false when the folder already exists, so its result is ignored.
				new File(audioCacheMap.getDirectory()).mkdirs();

				// createPath picks the target file and setPath stores it; the intent below reads
				// the stored path back from the map.
				String path = audioCacheMap.createPath(url);
				audioCacheMap.setPath(url, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);

				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", url);
				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH", audioCacheMap.getPath(url));
				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY", autoplay);
				// Tags the download with its cache. If currentFilename changes before the download
				// ends, the receiver uses this tag to send the result to AudioCacheUpdater.
				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.OVERWRITE", false);

				// Lists text/html as a type the downloader should refuse.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.MelveFen.MaulidNabiLengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				startService(downloadIntent);

				// Added after the download service is started, so isPending reports the URL until
				// a result removes it.
				addPendingUrl(url);
				return true;
				}
			}

		return false;
		}


	/**
	 * Returns true whenever the key is cached and storage is available, even when the path is
	 * empty or the delete later fails; otherwise returns false. The delete runs in FileDeleteTask
	 * and its callback updates the map, so the flag and status change only after this method
	 * returns.
	 */
	public final boolean removeItem(final String key)
		{
		if (audioCacheMap != null && key != null && key.length() > 0 && Storage.isAvailable() && audioCacheMap.isCached(key))
			{
			final String path = audioCacheMap.getPath(key);

			if (path != null && path.length() > 0)
				{
				if (new File(path).exists())
					{
					// On success the item is unflagged and set back to READY, and DELETED is
					// broadcast with the key and path. On failure an ERROR carrying the
					// unable_to_delete_file text goes out and the map is left as it was.
					new FileDeleteTask(
					new FileDeleteTask.DeleteCallback()
						{
						@Override
						public void onDeleted(boolean success)
							{
							if (success)
								{
								AudioCacheService.this.audioCacheMap.setFlag(key, false);
								AudioCacheService.this.audioCacheMap.setStatus(key, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(key, path);
								return;
								}

							AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);

					return true;
					}

				// The file is already gone, so the map is corrected at once and nothing is
				// broadcast.
				audioCacheMap.setFlag(key, false);
				audioCacheMap.setStatus(key, CacheItem.CacheState.READY);
				}

			return true;
			}

		return false;
		}


	/**
	 * This setter and the two below it do nothing when there is no map, as after onDestroy.
	 */
	public final void setProgress(String key, int progress)
		{
		if (audioCacheMap != null) audioCacheMap.setProgress(key, progress);
		}


	public final void setItemStatus(String key, CacheItem.CacheState state)
		{
		if (audioCacheMap != null) audioCacheMap.setStatus(key, state);
		}


	public final void setItemFlag(String key, boolean flag)
		{
		if (audioCacheMap != null) audioCacheMap.setFlag(key, flag);
		}


	/**
	 * Keeps the resume position for a URL and marks the map as changed, so it is saved.
	 */
	public final void setItemPosition(String key, int position)
		{
		if (audioCacheMap != null)
			{
			// The resume position is part of the saved map, so stamping activity makes the next
			// saveIfChanged write it.
			audioCacheMap.setPosition(key, position);
			lastActivityTime = System.currentTimeMillis();
			}
		}


	/**
	 * The file a CacheItem's path names: an absolute path as it is, a relative one under the map's
	 * folder.
	 */
	public final String getItemPath(String path)
		{
		// With no map, a relative path is returned unchanged. Example: with directory
		// /data/x/audio, "a.mp3" becomes /data/x/audio/a.mp3, while /sdcard/a.mp3 stays as it is.
		if (audioCacheMap == null || new File(path).isAbsolute()) return path;

		return new File(audioCacheMap.getDirectory(), path).getPath();
		}


	public final CacheItem getItem(String key)
		{
		if (audioCacheMap != null) return audioCacheMap.getItem(key);

		// Gives an item rather than null when no map exists.
		return CacheItem.empty();
		}


	public final boolean hasItem(String key)
		{
		if (audioCacheMap != null) return audioCacheMap.hasItem(key);

		return false;
		}


	public final boolean isCached(String key)
		{
		if (audioCacheMap != null) return audioCacheMap.isCached(key);

		return false;
		}


	public final String getPath(String key)
		{
		if (audioCacheMap != null) return audioCacheMap.getPath(key);

		// Gives an empty string rather than null when no map exists.
		return "";
		}


	/**
	 * A generic error with no message; FILE is empty, so receivers cannot tie it to an item. Every
	 * broadcast here goes through LocalBroadcastManager, so only receivers in this process see it.
	 */
	final void broadcastError()
		{
		Intent localIntent = new Intent();

		localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILE", "");
		this.cacheBroadcaster.sendBroadcast(localIntent);
		}



	/**
	 * Sent by removeItem's callback and by mapListener after a successful delete.
	 */
	final void broadcastDeleted(String key, String path)
		{
		Intent localIntent = new Intent();

		localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", key);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH", path);
		this.cacheBroadcaster.sendBroadcast(localIntent);
		}


	/**
	 * filename holds the item key in both callers, which is the URL.
	 */
	final void broadcastErrorMessage(String filename, String message)
		{
		Intent localIntent = new Intent();

		localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.ERROR_MESSAGE", message);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILE", filename);
		this.cacheBroadcaster.sendBroadcast(localIntent);
		}


	/**
	 * Sent after a load result has been applied to the current map, or after a merge-and-delete
	 * has been applied.
	 */
	final void broadcastLoaded(String filename)
		{
		Intent localIntent = new Intent();

		localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", filename);
		this.cacheBroadcaster.sendBroadcast(localIntent);
		}


	final void broadcastCancelled(String filename)
		{
		Intent localIntent = new Intent();

		localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", filename);
		this.cacheBroadcaster.sendBroadcast(localIntent);
		}



	final void broadcastDownloaded(String fromUri, String toPath)
		{
		Intent localIntent = new Intent();

		localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH", toPath);
		this.cacheBroadcaster.sendBroadcast(localIntent);
		}


	/**
	 * Saves the current map under filename, which may differ from currentFilename; the SAVE_CACHE
	 * action passes currentFilename when its extra is empty.
	 */
	final void saveCache(String filename)
		{
		startSaver(filename, audioCacheMap);
		}


	final void loadCache(String filename)
		{
		// A load is skipped while one for the same name is running; loader results for that name
		// clear loadingFilename. Starting a load of another name overwrites loadingFilename, so
		// results for the earlier name no longer match it.
		if (filename != null && filename.length() > 0 && (loadingFilename == null || (!filename.equals(loadingFilename))))
			{
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

			loadIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", filename);

			loadingFilename = filename;

			startService(loadIntent);

			// Clear the queued load if it is this one
			if (filename.equals(queuedFilename)) queuedFilename = "";
			}
		}


	final boolean isPending(String fromUri)
		{
		// Null-safe for both the set and the URL, because the set is dropped to null when it
		// empties.
		return ((pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri)));
		}


	private void addPendingUrl(String url)
		{
		// Created again on the first add after the set has been dropped to null.
		if (pendingUrls == null) pendingUrls = new ArraySet<String>();

		pendingUrls.add(url);
		}



	/**
	 * Names of the save and load in flight, empty when none; null only before onCreate sets them.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Each receiver is non-null only while registered with cacheBroadcaster. onCreate registers
	 * one only when it is null, and onDestroy unregisters it and nulls it, so each is registered
	 * at most once.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;


	/**
	 * Applies FileDownloader results. A result touches the current map when its
	 * AUDIO_CACHE_FILENAME matches currentFilename or the current map already holds the URL.
	 * DOWNLOADED is also passed to AudioCacheUpdater when the cache name differs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.AUDIO_CACHE_FILENAME");
			// A missing extra counts as not current, so the result is then handled only if the
			// current map holds the URL.
			boolean forCurrentCache = ((targetFilename != null) && (targetFilename.equals(currentFilename)));

			if ("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentCache || audioCacheMap.hasItem(fromUri)))
					{
					String path = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH");
					audioCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// Added again so that the URL counts as pending even when this instance did
					// not queue it; isPending then lets a later result decrement activeDownloads.
					addPendingUrl(fromUri);

					Intent localIntent = new Intent();

					localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH", path);
					AudioCacheService.this.cacheBroadcaster.sendBroadcast(localIntent);
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
					{
					if (forCurrentCache || audioCacheMap.hasItem(fromUri))
						{
						String path = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH");
						// The flag marks the file as present; the DOWNLOADED status is reported
						// through itemListener.
						audioCacheMap.setFlag(fromUri, true);
						audioCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// if autoplay for any url, handle it regardless of which cache
						boolean autoplay = intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY", false);
						if (autoplay)
							{
							// handle autoplay request
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
								{
								try
									{
									autoplayIntent.send();
									}
								catch (PendingIntent.CanceledException e) { }
								}
							}

						// count down active downloads if for current cache or pending
						boolean updatingCurrentCount = (forCurrentCache || isPending(fromUri));

						// remove from pending and update count of active downloads
						if (pendingUrls != null)
							{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
							}

						AudioCacheService.this.broadcastDownloaded(fromUri, path);

						if (updatingCurrentCount)
							{
							activeDownloads--;
							// When the last counted download ends, the count is clamped, the map
							// is saved if anything changed, and stopForeground(true) removes the
							// notification.
							if (activeDownloads <= 0)
								{
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
								}
							}
						}

					// When the result names another cache but the current map also holds the URL,
					// this runs as well as the block above, so both maps are updated. The URL has
					// already left pendingUrls, so the updater's SAVED result does not decrement
					// again. Example: a URL is queued under cache "a" and the service then
					// switches to "b", whose map lacks it; only the updater runs, the URL stays
					// pending, and the updater's SAVED result counts it down.
					if (! forCurrentCache)
						{
						// Update the cache file the download belongs to
						String path = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH");

						if ((targetFilename != null) && (! targetFilename.isEmpty()) && (fromUri != null) && (! fromUri.isEmpty()) && (path != null) && (! path.isEmpty()))
							{
							// The updater gets every original extra, including AUTOPLAY and
							// AUTOPLAY_INTENT, so its SAVED result can start playback and settle
							// the pending count. Where the current map held the URL, playback has
							// already started above, so AUTOPLAY is dropped.
							Intent updaterIntent = new Intent(
							"com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							AudioCacheService.this.getApplicationContext(),
							AudioCacheUpdater.class);

							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							if (audioCacheMap.hasItem(fromUri)) updaterIntent.removeExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY");
							updaterIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.AUDIO_CACHE_FILENAME", targetFilename);
							updaterIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.KEY", fromUri);
							updaterIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.PATH", path);

							// Started as a foreground service, as in startSaver.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
							}
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentCache || audioCacheMap.hasItem(fromUri)))
					{
					// Both values default to 0 when the extra is absent.
					long completed = intent.getLongExtra("com.MelveFen.MaulidNabiLengkap.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.MelveFen.MaulidNabiLengkap.extra.TOTAL_BYTES", 0);
					// show progress in the notification

					String toPath = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.TO_PATH");
					String filePart = "";
					if (toPath != null)
						{
						// Keeps only the last path segment for display; "\\" is tried only when no
						// "/" is found. Example: /storage/a/b/track.mp3 shows track.mp3, and a
						// name with no separator is shown whole.
						int slashPos = toPath.lastIndexOf('/');
						if (slashPos < 0) slashPos = toPath.lastIndexOf('\\');
						filePart = ((slashPos >= 0) ? toPath.substring(slashPos + 1) : toPath);
						}

					Notification notification = getNotificationBuilder()
						.setContentText(filePart)
						.setProgress((int) max, (int) completed, false)
						.build();

					// Uses the same id as startForeground, so the download notification is updated
					// in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentCache || audioCacheMap.hasItem(fromUri)))
					{
					audioCacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					// Only results tied to the current cache, or to a URL this instance holds as
					// pending, decrement the count.
					if (forCurrentCache || isPending(fromUri))
						{
						// remove from pending and update count of active downloads
						if (pendingUrls != null)
							{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
							}

						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.ERROR".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentCache || audioCacheMap.hasItem(fromUri)))
					{
					audioCacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String message = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with the URL as FILE; otherwise
					// the generic error with an empty FILE is sent.
					if (message != null && message.length() > 0)
						{
						Intent localIntent = new Intent();

						localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.ERROR_MESSAGE", message);
						localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILE", fromUri);
						AudioCacheService.this.cacheBroadcaster.sendBroadcast(localIntent);
						}
					else
						{
						AudioCacheService.this.broadcastError();
						}

					if (forCurrentCache || isPending(fromUri))
						{
						// remove from pending and update count of active downloads
						if (pendingUrls != null)
							{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
							}

						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}


	/**
	 * Applies AudioCacheLoader results. A plain LOADED matters only while its name is still
	 * currentFilename. A MERGE_AND_DELETE LOADED folds the current map into the loaded one and
	 * then deletes the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// Get data included with the Intent
			String action = intent.getAction();

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");

				if ((targetFilename != null) && (targetFilename.length() > 0))
					{
					// In merge-and-delete mode, the loaded file's items join the current cache,
					// the file is deleted, and it is marked not found.
					if (intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.MERGE_AND_DELETE", false))
						{
						// Merge into the current map and delete the loaded file
						if ((targetFilename != null) && (targetFilename.length() > 0) && (! targetFilename.equals(currentFilename)))
							{
							// merge into existing map
							AudioCacheMap newMap = AudioCacheService.getCacheMap(targetFilename);

							if (newMap == null)
								{
								// nothing registered for this file
								}
							else
								{
								if (newMap != null)
									{
									newMap.mapListener = mapListener;
									newMap.itemListener = itemListener;


									// The current map's items are merged into the loaded map,
									// which then becomes the current map and is registered under
									// currentFilename; targetFilename is unregistered below.
									if ((newMap != audioCacheMap) && (audioCacheMap != null))
										{
										newMap.mergeFrom(audioCacheMap);
										}

									audioCacheMap = newMap;

									registerCache(currentFilename, audioCacheMap);
									}

								// getFileStreamPath resolves the name inside the app's private
								// files folder; the delete runs in FileDeleteTask and its result
								// is ignored.
								final File cacheFile = getFileStreamPath(targetFilename);
								final String cacheFilePath = cacheFile.getAbsolutePath();

								if (cacheFile.exists())
									{
									new FileDeleteTask(
									new FileDeleteTask.DeleteCallback()
										{
										@Override
										public void onDeleted(boolean success)
											{
											// nothing to do
											}
										}).execute(cacheFilePath);
									}

								AudioCacheService.markNotFound(AudioCacheService.this, targetFilename);
								AudioCacheService.registerCache(targetFilename, null);
								// Now need to save the map
								AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
								// LOADED names the merged file, not currentFilename.
								AudioCacheService.this.broadcastLoaded(targetFilename);
								}
							}
						}
					else
						{
						// A result for a name that is no longer current only clears
						// loadingFilename, so a slow load cannot replace a map that became current
						// in the meantime.
						if (targetFilename.equals(currentFilename))
							{
							// Takes the map now registered under the name and merges the previous
							// current map into it. loadingFilename is cleared only afterwards, so
							// if no map were registered, the loadCache call inside setCurrentFile
							// would see the same name still loading and do nothing; no load loop
							// can start.
							AudioCacheService.this.setCurrentFile(targetFilename, true);

							if (targetFilename.equals(queuedFilename)) queuedFilename = "";

							// Stamping activity makes the next saveIfChanged write the merged map
							// back.
							AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(targetFilename);
							}

						if (targetFilename.equals(loadingFilename)) loadingFilename = "";
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");

				// Only the load in flight is reported; cancels for other names are dropped.
				if ((targetFilename != null) && (targetFilename.equals(loadingFilename)))
					{
					AudioCacheService.this.broadcastCancelled(targetFilename);
					loadingFilename = "";
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");

				boolean isMergeAndDelete = intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.MERGE_AND_DELETE", false);
				// Errors in merge-and-delete mode are not reported, and loadingFilename is left
				// alone.
				if (! isMergeAndDelete)
					{
					if ((targetFilename != null) && (targetFilename.equals(loadingFilename)))
						{
						AudioCacheService.this.broadcastError();
						loadingFilename = "";
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");

				// In merge mode the missing file is recorded in preferences and nothing is
				// broadcast; otherwise a missing file for the load in flight is reported as a
				// generic error.
				if (intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.MERGE_AND_DELETE", false))
					{
					AudioCacheService.markNotFound(AudioCacheService.this, targetFilename);
					}
				else
					{
					if ((targetFilename != null) && (targetFilename.equals(loadingFilename)))
						{
						AudioCacheService.this.broadcastError();
						loadingFilename = "";
						}
					}
				}
			}
		}


	/**
	 * Applies AudioCacheSaver results for the save in flight and ignores results for any other
	 * name. Each outcome frees savingFilename and starts the queued load, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");

				if ((targetFilename != null) && (targetFilename.equals(savingFilename)))
					{
					// isChangedSinceSave stays false until activity is stamped after this moment.
					AudioCacheService.this.lastSavedTime = System.currentTimeMillis();

					Intent localIntent = new Intent();

					localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", targetFilename);
					AudioCacheService.this.cacheBroadcaster.sendBroadcast(localIntent);

					savingFilename = "";

					if (queuedFilename != null && (queuedFilename.length() > 0))
						{
						// Load a queued load, if there is one
						AudioCacheService.this.loadCache(queuedFilename);

						queuedFilename = "";
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");
				if ((targetFilename != null) && (targetFilename.equals(savingFilename)))
					{
					AudioCacheService.this.broadcastCancelled(targetFilename);
					savingFilename = "";

					if (queuedFilename != null && (queuedFilename.length() > 0))
						{
						// Load a queued load, if there is one
						AudioCacheService.this.loadCache(queuedFilename);

						queuedFilename = "";
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String targetFilename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");
				if ((targetFilename != null) && (targetFilename.equals(savingFilename)))
					{
					AudioCacheService.this.broadcastError();
					savingFilename = "";

					if (queuedFilename != null && (queuedFilename.length() > 0))
						{
						// Load a queued load, if there is one
						AudioCacheService.this.loadCache(queuedFilename);

						queuedFilename = "";
						}
					}
				}
			}
		}


	/**
	 * Handles AudioCacheUpdater results for downloads that were routed to a cache other than the
	 * current one; the URL arrives in KEY, not FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0))
					{
					String path = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.PATH");

					// autoplay if required
					boolean autoplay = intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY", false);

					// Autoplay runs here for a download whose extras kept AUTOPLAY when they were
					// forwarded.
					if (autoplay)
						{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
							{
							try
								{
								autoplayIntent.send();
								}
							catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

					// A pending URL means this instance counted the download and the current map
					// did not settle it, so the count drops here; otherwise only DOWNLOADED is
					// broadcast.
					if (isPending(fromUri))
						{
						// remove from pending and update count of active downloads
						if (pendingUrls != null)
							{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
							}
						AudioCacheService.this.broadcastDownloaded(fromUri, path);

						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
							}
						}
					else
						{
						AudioCacheService.this.broadcastDownloaded(fromUri, path);
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0))
					{
					// Cancels and errors from the updater only settle the count and broadcast
					// nothing.
					if (isPending(fromUri))
						{
						// remove from pending and update count of active downloads
						if (pendingUrls != null)
							{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
							}

						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}

			if ("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
				{
				String fromUri = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0))
					{
					if (isPending(fromUri))
						{
						// remove from pending and update count of active downloads
						if (pendingUrls != null)
							{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
							}

						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}


	/**
	 * Turns the delete results AudioCacheMap reports into DELETED or ERROR broadcasts, as
	 * removeItem's callback does. It is declared above audioCacheMap because field initializers
	 * run in textual order and that map's constructor is given this listener.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
		{
		@Override
		public void onDeleteResult(String key, String path, boolean success)
			{
			if (success)
				{
				AudioCacheService.this.broadcastDeleted(key, path);
				}
			else
				{
				AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};


	/**
	 * Every status change stamps activity, which makes the map count as unsaved, and is broadcast
	 * as STATUS_CHANGE with the state's enum name and the key as FILE.
	 */
	private AudioCacheListener.ItemListener itemListener = new AudioCacheListener.ItemListener()
		{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state)
			{
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

			Intent localIntent = new Intent();

			localIntent.setAction("com.MelveFen.MaulidNabiLengkap.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.STATUS", state.name());
			localIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILE", key);
			AudioCacheService.this.cacheBroadcaster.sendBroadcast(localIntent);

			if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(key, state);
			}
		};


	/**
	 * Created with the instance, so the field holds a map before onCreate; onCreate attaches
	 * itemListener to it and onDestroy detaches both listeners.
	 */
	AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);

	private ItemListener listener;

	/**
	 * Set in onCreate; every broadcast and every receiver registration in this class goes through
	 * it.
	 */
	LocalBroadcastManager cacheBroadcaster;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so each caller sets the content text itself. The channel id
	 * "audio_cache" matches the channel onCreate creates, and setOnlyAlertOnce keeps repeated
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if (notificationBuilder == null)
			{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
			}
		return notificationBuilder;
		}


	/**
	 * @see android.app.Service#onCreate
	 */

	@Override
	public void onCreate()
		{
		super.onCreate();

		cacheBroadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = "audio_cache";

		// Notification channels exist only from Android O; low importance and secret lock-screen
		// visibility keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
			}

		// Replaces a missing map and also the EMPTY instance, so the service always starts with a
		// map of its own.
		if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY)
			{
			audioCacheMap = new AudioCacheMap(mapListener);
			}

		// The map's constructor takes only mapListener, so itemListener is attached here.
		audioCacheMap.itemListener = itemListener;

		// Each receiver listens on the local broadcaster, so only broadcasts from this process
		// reach it.
		if (downloaderReceiver == null)
			{
			IntentFilter localFilter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.DOWNLOADING");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.PROGRESS");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.CANCELLED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.FileDownloader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) cacheBroadcaster.registerReceiver(downloaderReceiver, localFilter);
			}

		// For saving
		if (saverReceiver == null)
			{
			IntentFilter localFilter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast.SAVED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast.CANCELLED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				{
				cacheBroadcaster.registerReceiver(saverReceiver, localFilter);
				// Save and load tracking starts empty whenever the receiver is registered.
				savingFilename = "";
				}
			}

		// For loading
		if (loaderReceiver == null)
			{
			IntentFilter localFilter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.LOADED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.CANCELLED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				{
				cacheBroadcaster.registerReceiver(loaderReceiver, localFilter);

				loadingFilename = "";
				}
			}

		// For updater results
		if (updaterReceiver == null)
			{
			IntentFilter localFilter = new IntentFilter("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast.SAVED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast.CANCELLED");
			localFilter.addAction("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				{
				cacheBroadcaster.registerReceiver(updaterReceiver, localFilter);
				}
			}
		}


	/**
	 * @see android.app.Service#onBind
	 */

	@Override
	public IBinder onBind(Intent intent)
		{
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
		}


	/**
	 * @see android.app.Service#onDestroy
	 */

	@Override
	public void onDestroy()
		{
		// The receivers are removed first, so no late result can reach the map after it is nulled
		// below.
		if (downloaderReceiver != null)
			{
			cacheBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}

		if (saverReceiver != null)
			{
			cacheBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
			}

		if (loaderReceiver != null)
			{
			cacheBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
			}

		if (updaterReceiver != null)
			{
			cacheBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}

		// Save current before destroy
		saveIfChanged();

		// If a save started, startSaver registered the map, so it stays reachable through
		// getCacheMap after this field is nulled. Its listeners are cut so it no longer calls back
		// into the destroyed service.
		if (audioCacheMap != null)
			{
			audioCacheMap.itemListener = null;
			audioCacheMap.mapListener = null;
			}
		audioCacheMap = null;

		super.onDestroy();
		}


	/**
	 * @see android.app.Service#onTaskRemoved
	 */

	@Override
	public void onTaskRemoved(Intent intent)
		{
		super.onTaskRemoved(intent);
		}


	/**
	 * @see android.app.Service#onLowMemory
	 */

	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}


	/**
	 * @see android.app.Service#onUnbind
	 */

	@Override
	public boolean onUnbind(Intent intent)
		{
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
		}


	/**
	 * @see android.app.Service#onStartCommand
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Dispatches on the action; an unknown action does nothing.
		String action = intent.getAction();

		if (action.equals("com.MelveFen.MaulidNabiLengkap.AudioCache.action.START"))
			{
			// nothing to do, this just gets the service up and running
			}
		else if ("com.MelveFen.MaulidNabiLengkap.AudioCache.action.SAVE_CACHE".equals(action))
			{
			// action to save to file, filename is optional if one already loaded
			String filenameExtra = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");
			// An empty FILENAME extra falls back to currentFilename; if both are empty, startSaver
			// ignores the request.
			if ((filenameExtra == null || filenameExtra.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
				{
				filenameExtra = currentFilename;
				}

			// Check for param "ONLY_IF_CHANGED"
			boolean onlyIfChanged = intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last confirmed save.
			if (! onlyIfChanged || isChangedSinceSave()) saveCache(filenameExtra);
			}
		else if ("com.MelveFen.MaulidNabiLengkap.AudioCache.action.LOAD_CACHE".equals(action))
			{
			// action to reload from file, filename is optional if one already loaded
			String filenameExtra = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");
			// Uses the same fallback as SAVE_CACHE; with both names empty, loadCache ignores the
			// request.
			if ((filenameExtra == null || filenameExtra.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
				{
				filenameExtra = currentFilename;
				}

			loadCache(filenameExtra);
			}
		else if ("com.MelveFen.MaulidNabiLengkap.AudioCache.action.SET_ITEM".equals(action))
			{
			// nothing to do
			}
		else if ("com.MelveFen.MaulidNabiLengkap.AudioCache.action.DOWNLOAD".equals(action))
			{
			String keyExtra = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI"); // from uri
			boolean overwrite = intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelveFen.MaulidNabiLengkap.extra.AUTOPLAY_INTENT");

			// The boolean result is dropped; an intent-started download gives no feedback beyond
			// its broadcasts.
			enqueueDownload(keyExtra, overwrite, autoplay, autoplayIntent);
			}
		else if ("com.MelveFen.MaulidNabiLengkap.AudioCache.action.DELETE".equals(action))
			{
			String keyExtra = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FROM_URI");
			// Any result reaches callers only through the DELETED or ERROR broadcasts from the
			// delete callback.
			removeItem(keyExtra);
			}

		// returning START_NOT_STICKY _should_ ensure that usually this only restarts when
		// it it explicitly asked to, and not when recovering from destruction (force stop/restart after crash etc)
		// top cover the latter case, it checks the audioCacheMap in onCreate and adds an empty one to be sure there's always one

		return Service.START_NOT_STICKY;
		}
	}
