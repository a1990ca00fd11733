/*
 * Runs a service that keeps a store of cached audio files keyed by source URI and turns start
 * commands into cache work. Commands can save or load the whole store through AudioCacheSaver and
 * AudioCacheLoader, download one URI through FileDownloader, or delete a cached file. Those
 * helpers report back by broadcast to the three inner receivers, which update item status in the
 * store and rebroadcast the outcome under AudioCache actions. Every status change the store
 * reports is also rebroadcast and passed to an optional listener. The receivers must be registered
 * in onCreate before any helper replies; onDestroy unregisters them, asks for a save to the last
 * loaded file, then drops the store.
 */
package com.soldetro.myheartwillgoon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.soldetro.myheartwillgoon.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	
	private boolean saving;
	/**
	 * Name of the file the saver is writing; a saver reply that carries any other name is ignored,
	 * and saveCache refuses to start a second save for this same name.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * Name of the file the loader is reading; loader replies are matched against it the same way
	 * the saver's are matched against savingFile.
	 */
	private String loadingFile;
	/**
	 * Set only when a load succeeds; onDestroy saves the store back to this file, and while it is
	 * empty no save happens there.
	 */
	String lastLoadedFile = "";
	/**
	 * A load to run once the current save ends; each saver outcome starts it and then clears it.
	 */
	String pendingLoadFile = "";

	/**
	 * Starts as an empty map so queries have answers before any load; a successful load replaces
	 * it wholesale and onDestroy sets it to null, which is why every delegating method checks for
	 * null.
	 */
	AudioCacheStore cacheStore = new AudioCacheMap();

	/**
	 * Both store listeners read this field at call time, so a listener set here keeps receiving
	 * changes after a load replaces the store.
	 */
	private AudioCacheStore.StatusListener listener;

	private final Handler handler = new Handler();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	@Override
	public final CacheItem getItem(String fromUri) {
		// With no store, as after onDestroy, returns CacheItem.empty() instead of null; the other
		// getters below fall back the same way to empty strings, false or NONE.
		return (cacheStore != null) ? cacheStore.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return (cacheStore != null) ? cacheStore.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String fromUri, int progress) {
		// Setters are silently dropped when there is no store.
		if (cacheStore != null) {
			cacheStore.setItemProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemProgressStatus(String fromUri, int progress, ItemStatus status) {
		if (cacheStore != null) {
			cacheStore.setItemProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, ItemStatus status) {
		if (cacheStore != null) {
			cacheStore.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemPath(String fromUri, String toPath) {
		if (cacheStore != null) {
			cacheStore.setItemPath(fromUri, toPath);
		}
	}

	@Override
	public final void setItemDownloaded(String fromUri, boolean isDownloaded) {
		if (cacheStore != null) {
			cacheStore.setItemDownloaded(fromUri, isDownloaded);
		}
	}

	/**
	 * Returns true when the request is accepted: either the cached file is already on disk or a
	 * download was started. Returns false for a null or empty URI, a missing store or no
	 * connectivity, and in the last case the item status is left unchanged. Example: overwrite
	 * false, item cached, file present gives READY plus ALREADY_IN_CACHE and no download; the same
	 * item with its file missing falls through to a fresh download.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {

		boolean result = false;

		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
			result = true;
			// The cache shortcut applies only when overwrite is false; with overwrite true an
			// existing file is fetched again.
			if (!overwrite && cacheStore.isCached(fromUri)) {
				String toPath = cacheStore.getItemPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cacheStore.setItemStatus(fromUri, ItemStatus.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.TO_PATH", toPath);
					broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
					return result;
				}
			}
			
			// QUEUED is set before the downloader starts; its DOWNLOADING broadcast later moves
			// the item on.
			if (ConnectivityUtils.isAvailable()) {
				cacheStore.setItemStatus(fromUri, ItemStatus.QUEUED);
				(new File(cacheStore.getCacheDirPath())).mkdirs();
				// A new path is created and stored for every download, and the extra below reads
				// it back from the store so the downloader and the store agree on it.
				String toPath = cacheStore.createItemPath(fromUri);
				cacheStore.setItemPath(fromUri, toPath);
				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", fromUri);
				serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.TO_PATH", cacheStore.getItemPath(fromUri));
				serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", autoplay);
				serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.soldetro.myheartwillgoon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(serviceIntent);
				return result;
			}
		}
		return false;
	}

	/**
	 * Generic error with an empty FILE extra, used when no message is available.
	 */
	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The status travels as its enum name, so a receiver can turn it back with ItemStatus.valueOf.
	 */
	final void broadcastStatusChange(String fromUri, ItemStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldetro.myheartwillgoon.extra.STATUS", status.name());
		intent.putExtra("com.soldetro.myheartwillgoon.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean containsItem(String fromUri) {
		return (cacheStore != null) ? cacheStore.containsItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cacheStore != null) ? cacheStore.isCached(fromUri) : false;
	}

	@Override
	public final ItemStatus getItemStatus(String fromUri) {
		return (cacheStore != null) ? cacheStore.getItemStatus(fromUri) : ItemStatus.NONE;
	}

	@Override
	public final String getItemPath(String fromUri) {
		return (cacheStore != null) ? cacheStore.getItemPath(fromUri) : "";
	}

	@Override
	public final String getItemTempPath(String fromUri) {
		return (cacheStore != null) ? cacheStore.getItemTempPath(fromUri) : "";
	}

	@Override
	public final String createItemPath(String fromUri) {
		return (cacheStore != null) ? cacheStore.createItemPath(fromUri) : "";
	}

	/**
	 * Maps FileDownloader broadcasts onto store status and rebroadcasts them as AudioCache
	 * actions. A broadcast whose URI is empty or not in the current store is dropped, as happens
	 * when a load has replaced the store during a download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.soldetro.myheartwillgoon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !cacheStore.containsItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.TO_PATH");
				cacheStore.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.TO_PATH", toPath);
				sendBroadcast(broadcastIntent);
			}
			if ("com.soldetro.myheartwillgoon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !cacheStore.containsItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.TO_PATH");
				// The downloaded flag is set before the DOWNLOADED status, and autoplay is echoed
				// from the downloader intent, which carries the value startDownload put there.
				cacheStore.setItemDownloaded(fromUri, true);
				cacheStore.setItemStatus(fromUri, ItemStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", false);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.TO_PATH", toPath);
				broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
			} else if ("com.soldetro.myheartwillgoon.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !cacheStore.containsItem(fromUri)) {
					return;
				}
				// Only the status changes here; this branch sends no AudioCache broadcast of its
				// own.
				cacheStore.setItemStatus(fromUri, ItemStatus.CANCELLED);
			} else if ("com.soldetro.myheartwillgoon.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !cacheStore.containsItem(fromUri)) {
					return;
				}
				cacheStore.setItemStatus(fromUri, ItemStatus.ERROR);
				// The downloader's message is forwarded in the FILE extra; a missing or empty
				// message falls back to broadcastError with an empty FILE.
				String error = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILE", error);
					sendBroadcast(broadcastIntent);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * Only the reply for the file named in savingFile counts. All three outcomes clear the save
	 * state and then start any pending load, so a load queued behind a save runs whether the save
	 * succeeded, was cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					saving = false;
					savingFile = "";
					
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						// loadCache already clears pendingLoadFile when the names match; clearing
						// it again here also drops a pending name that loadCache refused, for
						// example one already being loaded.
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}

				}
			} else if ("com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);

					saving = false;
					savingFile = "";

					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();

					saving = false;
					savingFile = "";

					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Only the reply for the file named in loadingFile counts. On success the loaded map replaces
	 * the store; cancel and error leave the current store as it was.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					lastLoadedFile = filename;
					// The map arrives as a parcelable extra, so the old store and the listener
					// attached to it are dropped, and a new listener has to be attached below.
					AudioCacheMap loadedCache = intent.getParcelableExtra("com.soldetro.myheartwillgoon.extra.AUDIO_CACHE");
					
					cacheStore = loadedCache;

					// Clears the pending load if it named the file that has just been loaded.
					if (lastLoadedFile.equals(pendingLoadFile)) {
						pendingLoadFile = "";
					}
					
					cacheStore.setListener(new AudioCacheStore.StatusListener() {
						@Override
						public final void onStatusChanged(String fromUri, ItemStatus status) {
							broadcastStatusChange(fromUri, status);
							if (listener != null) listener.onStatusChanged(fromUri, status);
						}
					});
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					// The load state is cleared only after LOADED has been sent.
					loading = false;
					loadingFile = "";
				}
			} else if ("com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					
					loading = false;
					loadingFile = "";
				}
			} else if ("com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * With START_NOT_STICKY the system does not restart the service with a null intent after
	 * killing it, which onStartCommand relies on when it reads the action.
	 */
	static final int RETURN_VALUE = START_NOT_STICKY;

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder holding this service, so they can call the store methods
		// directly; a new binder is built for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond keeping the service started. For save and load, a
		// missing or empty FILENAME falls back to the default cache file name.
		final String action = intent.getAction();
		if ("com.soldetro.myheartwillgoon.AudioCache.action.START".equals(action)) {}
		else if ("com.soldetro.myheartwillgoon.AudioCache.action.SAVE_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.soldetro.myheartwillgoon_cache.dat";
			saveCache(filename);
		} else if ("com.soldetro.myheartwillgoon.AudioCache.action.LOAD_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.soldetro.myheartwillgoon_cache.dat";
			loadCache(filename);
		} else if ("com.soldetro.myheartwillgoon.AudioCache.action.SET_ITEM".equals(action)) {}
		else if ("com.soldetro.myheartwillgoon.AudioCache.action.DOWNLOAD".equals(action)) {
			String fromUri = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.soldetro.myheartwillgoon.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
		} else if ("com.soldetro.myheartwillgoon.AudioCache.action.DELETE".equals(action)) {
			String fromUri = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return AudioCacheService.RETURN_VALUE;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// The connectivity helper gets its context here, before startDownload or deleteItem can
		// check it.
		ConnectivityUtils.setContext(this);

		// A null store, or the shared EMPTY one, is replaced by a new map so that the listener
		// below is never attached to the shared instance.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
			cacheStore = new AudioCacheMap();
		}

		cacheStore.setListener(new AudioCacheStore.StatusListener() {
			@Override
			public final void onStatusChanged(String fromUri, ItemStatus status) {
				broadcastStatusChange(fromUri, status);
				if (listener != null) listener.onStatusChanged(fromUri, status);
			}
		});

		// Each receiver is created and registered at most once; the null checks keep a second
		// registration from happening.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soldetro.myheartwillgoon.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.soldetro.myheartwillgoon.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.soldetro.myheartwillgoon.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.soldetro.myheartwillgoon.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, intentFilter);
			// Save and load state is reset together with registration, so a save or load name left
			// over from before cannot be matched by a reply.
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, intentFilter);
			loading = false;
			loadingFile = "";
		}
	}

	@Override
	public void onDestroy() {

		// Each receiver is unregistered and set to null so that a later onCreate would register it
		// again.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// This must run while the store is still set, because saveCache skips a null store and
		// puts the store itself in the intent; with no completed load the name is empty and
		// nothing is saved.
		saveCache(lastLoadedFile);
		if (cacheStore != null) {
			cacheStore.setListener(null);
		}

		cacheStore = null;
	}

	/**
	 * Skips a null or empty name, a missing store, or a name already being saved, so a repeated
	 * request for the same file is dropped. The store goes into the intent as an AudioCacheMap
	 * parcelable.
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(savingFile)) {

			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
			serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILENAME", filename);

			saving = true;
			savingFile = filename;
			startService(serviceIntent);
		}
	}

	final void loadCache(String filename) {
		// Same guards as saveCache against loadingFile; the store must be non-null even though
		// only the filename is sent to the loader.
		if (filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(loadingFile)) {

			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILENAME", filename);

			loading = true;
			loadingFile = filename;
			startService(serviceIntent);
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Returns true once the request is accepted: store present, URI non-empty, connectivity
	 * available and item cached. This holds even when the stored path is empty and nothing is
	 * done. An existing file is deleted by DeleteFileTask and the callback updates the store
	 * afterwards; a file already gone is marked not downloaded and READY at once.
	 */
	public final boolean deleteItem(final String uri) {
		if (cacheStore != null && uri != null && uri.length() > 0 && ConnectivityUtils.isAvailable() && cacheStore.isCached(uri)) {
			final String toPath = cacheStore.getItemPath(uri);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						final public void onResult(final boolean result) {
							if (result) {
								cacheStore.setItemDownloaded(uri, false);
								cacheStore.setItemStatus(uri, ItemStatus.READY);
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.DELETED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", uri);
								broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.TO_PATH", toPath);
								sendBroadcast(broadcastIntent);
								
							} else {
								// On failure the message is built from a string resource holding
								// the path and sent in ERROR_MESSAGE, with the URI in FILE, unlike
								// the downloader error, which puts its message in FILE.
								String message = getString(R.string.unable_to_delete_file, toPath);
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.ERROR");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.ERROR_MESSAGE", message);
								broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILE", uri);
								sendBroadcast(broadcastIntent);
							}
						}
					});
					task.execute(toPath);

				} else {
					cacheStore.setItemDownloaded(uri, false);
					cacheStore.setItemStatus(uri, ItemStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		// On Android 13 and later the receivers are registered with RECEIVER_NOT_EXPORTED, so
		// broadcasts sent by other apps do not reach them; earlier versions use the call that
		// takes no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Shared by the saver and loader receivers, which tell their cancellations apart only by the
	 * filename.
	 */
	final void broadcastCancelled(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.soldetro.myheartwillgoon.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.soldetro.myheartwillgoon.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
}
