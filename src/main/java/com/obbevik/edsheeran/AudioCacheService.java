/*
 * Keeps one current map of cache items keyed by download URL, together with the file name it is
 * saved under, and hands the real work to other services through intents: FileDownloader fetches
 * files, AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater
 * records downloads whose results arrive for a cache that is no longer current. Their results come
 * back as local broadcasts to four receivers registered in onCreate, which update item status, the
 * pending-download set and the active-download count, then re-broadcast AudioCache events to
 * clients. Every status change stamps lastChangeTime and every confirmed save stamps lastSaveTime;
 * comparing the two decides whether to save when the last download ends or the service is
 * destroyed. A static registry maps cache file names to maps, and a loaded map is looked up there
 * by name when LOADED arrives.
 */
package com.obbevik.edsheeran;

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

@SuppressWarnings("ALL")
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A null receiver field means "not registered": onCreate registers each one only while it is
	 * null, and onDestroy unregisters it and clears the field.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Built lazily and then reused, so each progress update changes the same builder and reposts
	 * under the same notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Optional extra listener; when it is non-null, statusListener passes each status change on to
	 * it after broadcasting.
	 */
	private AudioCacheStatusListener listener;

	/**
	 * Stamped on every item status change, on a merge and on a load; compared with lastSaveTime by
	 * hasChangedSinceSave. Both start at 0, so with no change there is nothing to save.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file in savingFileName.
	 */
	private long lastSaveTime;

	/**
	 * Name of the file a normal load is in flight for. startLoader ignores a second request for
	 * the same name until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears it.
	 */
	private String loadingFileName;
	/**
	 * A non-empty name here is loaded once the current save reports back, and is cleared as soon
	 * as a load for it starts.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the file a save is in flight for. A second save of the same name is dropped rather
	 * than queued, so changes made meanwhile wait for the next save.
	 */
	private String savingFileName;
	/**
	 * File name of currentCache; empty until openCache is first called. Downloads are tagged with
	 * it so their results can be matched to the cache that started them.
	 */
	private String currentFileName = "";
	/**
	 * URLs with a download in flight. Created lazily and set back to null once the last one is
	 * removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once per download start and decremented once per finished, cancelled or failed
	 * pending download. When it reaches 0 or below it is clamped to 0, the cache is saved if
	 * changed, and foreground mode ends.
	 */
	private int activeDownloads;

	/**
	 * Static, so it outlives a single service instance. ConcurrentHashMap rejects null keys and
	 * values, which is why registerCacheMap checks the key and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Given to every map this service creates or adopts; turns a deletion result into a DELETED
	 * broadcast, or an ERROR broadcast whose message includes the path.
	 */
	private AudioCacheMap.AudioCacheDeleteListener deleteListener = new AudioCacheMap.AudioCacheDeleteListener() {
		@Override public final void onDeleted(final String key, final String path, final boolean success) {
			if (success) broadcastDeleted(key, path);
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Runs as a field initializer, before onCreate; onCreate replaces it again if it is null or
	 * AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteListener);

	/**
	 * Fixed capacity handed to each AudioCacheMap created here.
	 */
	static int getCacheSize() {
		return 1024;
	}

	/**
	 * Each call counts one more active download and reposts the same notification id, so all
	 * concurrent downloads share one foreground notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty keys are ignored. A null map removes the entry, because the concurrent map
	 * cannot store null.
	 */
	public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(key, cacheMap);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before anything has been registered, or for an unknown
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		AudioCacheMap cache = null;
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				cache = cacheMaps.get(key);
			}
		}
		return cache;
	}

	/**
	 * Records in private preferences, under "notfound_" plus the file name, that this cache file
	 * is gone; mergeCache checks the flag and skips such files. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the key before the saver starts, and the intent carries only the
	 * file name. A request for the file already being saved does nothing until the saver's result
	 * clears savingFileName.
	 */
	private void startSaver(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0 && cacheMap != null) {
			if (!key.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(key, cacheMap);
				intent.putExtra("com.obbevik.edsheeran.extra.FILENAME", key);
				savingFileName = key;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * With no map registered for key, a fresh empty map becomes current, is registered, and a load
	 * starts; the LOADED handler later calls this again with startLoader true. With a registered
	 * map, that map is adopted with this service's listeners. When startLoader is true and it
	 * differs from currentCache, newCache.merge(currentCache) combines them first. Example:
	 * openCache("a") with nothing registered makes empty M0 current and loads "a"; if LOADED finds
	 * a different map M1 under "a", M0 is merged into the call on M1 and M1 becomes current.
	 */
	private void switchCache(String key, boolean startLoader) {
		AudioCacheMap newCache = getCacheMap(key);
		if (newCache == null) {
			currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			registerCacheMap(key, currentCache);
			startLoader(key);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (startLoader) {
				if (currentCache != null && newCache != currentCache) {
					newCache.merge(currentCache);
				}
			}
			currentCache = newCache;
		}
		currentFileName = key;
	}

	/**
	 * False for a null or empty key, and for any file never passed to markNotFound.
	 */
	private static boolean isNotFound(Context context, String key) {
		boolean res = false;
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				res = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return res;
	}

	/**
	 * Saves only when a status change was stamped after the last confirmed save. With an empty
	 * currentFileName, startSaver ignores the request.
	 */
	private void saveCacheIfChanged() {
		if (hasChangedSinceSave()) {
			final long now = System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Sent instead of starting a download when the cached file is already on disk.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.FROM_URI", key);
		i.putExtra("com.obbevik.edsheeran.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Registering first keeps the outgoing map findable by name after switchCache replaces
	 * currentCache.
	 */
	private void saveCurrentCache() {
		registerCacheMap(currentFileName, currentCache);
		saveCache(currentFileName);
	}

	/**
	 * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later; ongoing and
	 * alerting only once, so progress updates replace it silently.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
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
	 * Always saves currentCache, whatever name it is given.
	 */
	private void saveCache(String key) {
		startSaver(key, currentCache);
	}

	/**
	 * Set semantics: adding a URL that is already pending leaves one entry.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Only one load per file name runs at a time. Starting a load for the queued name also clears
	 * the queue, so the saver receiver does not start it a second time.
	 */
	final void startLoader(String key) {
		if (key != null && key.length() > 0) {
			if (!key.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.obbevik.edsheeran.extra.FILENAME", key);
				loadingFileName = key;
				startService(intent);
				if (key.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	// AudioCacheApi
	@Override
	public final void setItemSize(String key, int size) {
		// currentCache is null after onDestroy, so every AudioCacheApi method guards against that.
		if (currentCache != null)
			currentCache.setItemSize(key, size);
	}

	@Override
	public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
		if (currentCache != null)
			currentCache.setItemSizeAndStatus(key, size, status);
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
		if (currentCache != null)
			currentCache.setItemStatus(key, status);
	}

	/**
	 * Clients receive the source URL and the local path of the finished file.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.FROM_URI", key);
		i.putExtra("com.obbevik.edsheeran.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public final void setItemOverwrite(String key, boolean overwrite) {
		// Passes the flag straight to setCached on the current map.
		if (currentCache != null)
			currentCache.setCached(key, overwrite);
	}

	@Override
	public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
		// A URL that is already downloading returns true without starting a second download.
		if (isPending(url)) return true;
		if (currentCache != null && url != null && url.length() > 0) {
			// Without overwrite, a cached URL whose file still exists is only marked READY and
			// announced as ALREADY_IN_CACHE, with no network use. If the file has vanished, it
			// falls through to a fresh download.
			if (!overwrite)
				if (currentCache.isCached(url)) {
					String path = currentCache.getFilePath(url);
					if (new File(path).exists()) {
						currentCache.setItemStatus(url, CacheItem.CacheItemStatus.READY);
						broadcastAlreadyInCache(url, path);
						return true;
					}
				}
			// When offline nothing is queued and the method returns false, as it also does for a
			// null or empty URL.
			if (NetworkUtil.isAvailable()) {
				// Setting QUEUED goes through statusListener, which broadcasts the change and
				// stamps lastChangeTime.
				currentCache.setItemStatus(url, CacheItem.CacheItemStatus.QUEUED);
				// The mkdirs result is ignored; an existing directory is fine.
				File file = new File(currentCache.getCacheDir());
				//noinspection ResultOfMethodCallIgnored
				file.mkdirs();
				// The new path is stored in the map before the intent is built, so the intent
				// reads back the stored value.
				String filePath = currentCache.createFilePath(url);
				currentCache.setFilePath(url, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", url);
				intent.putExtra("com.obbevik.edsheeran.extra.TO_PATH", currentCache.getFilePath(url));
				intent.putExtra("com.obbevik.edsheeran.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY", autoPlay);
				// Tags the download with the current cache name so its result can still be routed
				// after the cache changes.
				intent.putExtra("com.obbevik.edsheeran.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.obbevik.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("com.obbevik.edsheeran.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether the cached-file shortcut above is skipped.
				intent.putExtra("com.obbevik.edsheeran.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.obbevik.edsheeran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The foreground start counts this download in activeDownloads before the
				// downloader is started and the URL is marked pending.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		String res = "";
		if (currentCache != null)
			res = currentCache.getCacheDir();
		return res;
	}

	final void broadcastDeleted(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.FROM_URI", key);
		i.putExtra("com.obbevik.edsheeran.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Generic error with an empty FILE extra, used when there is no message to pass on.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	// Loads the given cache file so that it is merged into the current cache and then deleted.
	public final void mergeCache(String key) {
		// key must not be null. Files flagged by markNotFound and the current file are skipped.
		// The result arrives at the loader receiver as LOADED with MERGE_AND_DELETE set.
		if (key.length() > 0 && !isNotFound(this, key) && !key.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obbevik.edsheeran.extra.FILENAME", key);
			intent.putExtra("com.obbevik.edsheeran.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Same action as broadcastError, but carries a message and the file or URL it concerns.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.ERROR_MESSAGE", message);
		i.putExtra("com.obbevik.edsheeran.extra.FILE", filename);
		broadcastManager.sendBroadcast(i);
	}

	// Makes the given cache file the current one, saving the previous cache first.
	public final void openCache(String key) {
		// Reopening the current file does nothing. When no file is current yet, the startup cache
		// is merged into the opened one, so items added before any file was opened are kept.
		// Otherwise the current cache is saved under its name first and the switch does not merge.
		// Example: current "a" then openCache("b") saves "a" and makes "b" current. After
		// onDestroy, currentCache is null and the switch happens without a save.
		if (key.length() > 0) {
			if (currentCache != null) {
				if (key.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(key, true);
					return;
				}
				saveCurrentCache();
			}
			switchCache(key, false);
		}
	}

	/**
	 * False while no download is pending, because the set is null then.
	 */
	final boolean isPending(String key) {
		boolean res = false;
		if (pendingDownloads != null && key != null) {
			res = pendingDownloads.contains(key);
		}
		return res;
	}

	@Override
	public final boolean startDownload(String key) {
		// A plain download: no overwrite, no autoplay and no intent to fire.
		return download(key, false, false, null);
	}

	@Override
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItem.CacheItemStatus itemStatus = currentCache.getItemStatus(key);
			if (itemStatus == CacheItem.CacheItemStatus.QUEUED || itemStatus == CacheItem.CacheItemStatus.DOWNLOADING) {
				Intent intent = new Intent("com.obbevik.edsheeran.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.obbevik.edsheeran.extra.FROM_URI", key);
				intent.putExtra("com.obbevik.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.obbevik.edsheeran.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(String key) {
		if (currentCache == null || key == null || key.length() <= 0 || !NetworkUtil.isAvailable()
				|| !currentCache.isCached(key)) {
			return false;
		}
		final String filePath = currentCache.getFilePath(key);
		if (filePath != null && filePath.length() > 0) {
			if (new File(filePath).exists()) {
				// The file is deleted on a FileDeleteTask and the callback reports the result;
				// only a successful delete clears the cached flag and broadcasts DELETED.
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public final void onComplete(boolean result) {
						if (result) {
							currentCache.setCached(key, false);
							currentCache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
							broadcastDeleted(key, filePath);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			} else {
				// The file is already missing, so the entry is reset at once and nothing is
				// broadcast.
				currentCache.setCached(key, false);
				currentCache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
			}
		}
		return true;
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		boolean res = false;
		if (currentCache != null)
			res = currentCache.hasItem(key);
		return res;
	}

	@Override
	public final boolean isCachedFile(String key) {
		boolean res = false;
		if (currentCache != null)
			res = currentCache.isCached(key);
		return res;
	}

	@Override
	public final String getFilePath(String key) {
		String res = "";
		if (currentCache != null)
			res = currentCache.getFilePath(key);
		return res;
	}

	@Override
	public final String getCachedFileName(String key) {
		String res = "";
		if (currentCache != null) {
			res = currentCache.getCachedFileName(key);
		}
		return res;
	}

	/**
	 * Tells clients a cache file has been loaded, either as the current cache or merged into it.
	 */
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Shared by the loader and saver receivers for cancelled loads and saves.
	 */
	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obbevik.edsheeran.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance((Context) this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing or EMPTY cache so the API methods have a map to work on from the
		// start.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
		}
		currentCache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obbevik.edsheeran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obbevik.edsheeran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obbevik.edsheeran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obbevik.edsheeran.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obbevik.edsheeran.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the name on registration lets the first save of any file go ahead.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obbevik.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obbevik.edsheeran.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obbevik.edsheeran.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Clearing the name on registration lets the first load of any file go ahead.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while currentCache is still set, since the save reads it.
		saveCacheIfChanged();
		if (currentCache != null) {
			// Detaches the listeners so a map still held in the static registry no longer calls
			// back into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		String action = intent.getAction();
		if (action.equals("com.obbevik.edsheeran.AudioCache.action.START")) {
		} else if (action.equals("com.obbevik.edsheeran.AudioCache.action.SAVE_CACHE")) {
			String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file name.
			if (key == null || key.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					key = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED, the save is skipped unless a change was stamped after the last
			// confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.obbevik.edsheeran.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(key);
			}
		} else if (action.equals("com.obbevik.edsheeran.AudioCache.action.LOAD_CACHE")) {
			// A missing FILENAME loads the current file again.
			String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
			if (key == null || key.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					key = currentFileName;
				}
			}
			startLoader(key);
		} else if (action.equals("com.obbevik.edsheeran.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.obbevik.edsheeran.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI"),
					intent.getBooleanExtra("com.obbevik.edsheeran.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.obbevik.edsheeran.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.obbevik.edsheeran.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.obbevik.edsheeran.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Each change stamps lastChangeTime, so the next save check sees unsaved work, then broadcasts
	 * STATUS_CHANGE with the status name and the item key.
	 */
	private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.obbevik.edsheeran.extra.STATUS", status.name());
			i.putExtra("com.obbevik.edsheeran.extra.FILE", key);
			broadcastManager.sendBroadcast(i);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Turns FileDownloader results into cache updates. A result counts when it is tagged with the
	 * current cache name, or when the current map already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.obbevik.edsheeran.extra.AUDIO_CACHE_FILENAME");
			// A null tag never matches, so such a result only counts through the hasItem check.
			boolean isCurrentCache = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFileName)));
			if ("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Confirms the download by marking it DOWNLOADING and pending again, then
					// forwards it as an AudioCache DOWNLOADING broadcast.
					if (isCurrentCache || currentCache.hasItem(key)) {
						String filePath = intent.getStringExtra("com.obbevik.edsheeran.extra.TO_PATH");
						currentCache.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
						addPendingDownload(key);
						Intent i = new Intent();
						i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.obbevik.edsheeran.extra.FROM_URI", key);
						i.putExtra("com.obbevik.edsheeran.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			// The actions are distinct, so this plain if and the else-if chain after it still
			// handle at most one action.
			if ("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						String path = intent.getStringExtra("com.obbevik.edsheeran.extra.TO_PATH");
						currentCache.setCached(key, true);
						currentCache.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
						// Autoplay fires only for the current cache; a cancelled PendingIntent is
						// ignored.
						if (isCurrentCache && intent.getBooleanExtra("com.obbevik.edsheeran.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.obbevik.edsheeran.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) { /* ignore */ }
							}
						}
						// Worked out before the removal below, because removal would make
						// isPending false.
						boolean downloadPending = false;
						if (isCurrentCache || isPending(key)) {
							downloadPending = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (isCurrentCache) {
							broadcastDownloaded(key, path);
						}
						// Only a download counted as pending releases one activeDownloads slot;
						// the last one saves the cache if changed and leaves foreground mode.
						if (downloadPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is passed to AudioCacheUpdater, with all
					// the original extras plus the cache name, key and path, so that file can
					// record it.
					if (isCurrentCache) {
					} else {
						String path = intent.getStringExtra("com.obbevik.edsheeran.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0
								&& key != null && key.length() > 0
								&& path != null && path.length() > 0) {
							Intent i = new Intent("com.obbevik.edsheeran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.obbevik.edsheeran.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							i.putExtra("com.obbevik.edsheeran.extra.KEY", key);
							i.putExtra("com.obbevik.edsheeran.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.obbevik.edsheeran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						long progressBytes = intent.getLongExtra("com.obbevik.edsheeran.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.obbevik.edsheeran.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.obbevik.edsheeran.extra.TO_PATH");
						String tickerText = "";
						if (path != null) {
							String content = path;
							int slashIndex = content.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = content.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								content = content.substring(slashIndex + 1);
							}
							tickerText = content;
						}

						Notification notification = getNotificationBuilder()
								.setContentText(tickerText)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.obbevik.edsheeran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						currentCache.setItemStatus(key, CacheItem.CacheItemStatus.CANCELLED);
						if (isCurrentCache || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.obbevik.edsheeran.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						currentCache.setItemStatus(key, CacheItem.CacheItemStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.obbevik.edsheeran.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.obbevik.edsheeran.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("com.obbevik.edsheeran.extra.FILE", key);
							broadcastManager.sendBroadcast(i);
						} else
							broadcastError();
						if (isCurrentCache || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the file in savingFileName count. Any of the three ends the save, and then
	 * a queued load may start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obbevik.edsheeran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFileName)) {
						// Only a confirmed save stamps lastSaveTime, so a cancelled or failed save
						// leaves the changes counted as unsaved.
						lastSaveTime = System.currentTimeMillis();
						Intent i = new Intent();
						i.setAction("com.obbevik.edsheeran.AudioCache.broadcast.SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.obbevik.edsheeran.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(i);
						savingFileName = "";
						if (queuedFileName != null && queuedFileName.length() > 0) {
							startLoader(queuedFileName);
							queuedFileName = "";
						}
					}
				}
			} else if ("com.obbevik.edsheeran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.obbevik.edsheeran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: a normal load of the current file and a merge-and-delete load
	 * started by mergeCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obbevik.edsheeran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.edsheeran.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (fileName.equals(currentFileName) || fileName.length() <= 0) {
						} else {
							// The loaded map is found in the registry by file name. It takes the
							// current items, becomes current, and is registered under the current
							// name; its source file is then deleted, flagged not found and dropped
							// from the registry, so it cannot be merged again.
							AudioCacheMap mergeCache = getCacheMap(fileName);
							if (mergeCache != null) {
								AudioCacheMap cache = mergeCache;
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusListener;
									if (cache != currentCache) {
										if (currentCache != null) {
											cache.merge(currentCache);
										}
									}
									currentCache = cache;
									registerCacheMap(currentFileName, currentCache);
								}

								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();

								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onComplete(boolean result) {
											// ignore result.
										}
									}).execute(path);
								}

								markNotFound(AudioCacheService.this, fileName);

								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
								return;
							}
						}
					}
					else if (fileName.equals(currentFileName)) {
						switchCache(fileName, true);
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.obbevik.edsheeran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.obbevik.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.edsheeran.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.obbevik.edsheeran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.edsheeran.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results for downloads handed to AudioCacheUpdater. SAVED fires autoplay and
	 * broadcasts DOWNLOADED whether or not the key is pending; only a pending key gives up its
	 * activeDownloads slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.obbevik.edsheeran.extra.PATH");
					if (intent.getBooleanExtra("com.obbevik.edsheeran.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.obbevik.edsheeran.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) { /* ignore */ }
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update only releases the download's pending entry and slot; no
				// client broadcast is sent.
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Same as a cancelled update: release the pending entry and slot, and send nothing
				// to clients.
				String key = intent.getStringExtra("com.obbevik.edsheeran.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
