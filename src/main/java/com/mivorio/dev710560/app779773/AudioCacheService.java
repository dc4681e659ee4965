/*
 * Runs an Android service that keeps an in-memory audio cache map (one entry per source URI, with
 * status, path, progress and a downloaded flag) and passes every CacheConnection call through to
 * it. Work is handed to other services by intent: FileDownloader fetches files, while
 * AudioCacheSaver and AudioCacheLoader write the map to a named file and read it back. Their
 * results come back as broadcasts, which three inner receivers registered in onCreate turn into
 * map updates and AudioCache.broadcast.* events. Switching cache files goes through
 * pendingFileName: the loaded file is saved first, and the pending one is loaded once that save
 * ends in any way. onDestroy unregisters the receivers, asks for a final save and drops the map.
 */
package com.mivorio.dev710560.app779773;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev710560.app779773.CacheItem.CacheItemState;
import com.mivorio.dev710560.app779773.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheConnection
{
	private boolean saving;
	private boolean loading;
	
	/**
	 * Name of the file whose contents back the current map. It is set only when a LOADED broadcast
	 * matches loadingFileName, and empty means nothing has been loaded yet.
	 */
	private String loadedFileName = "";
	// Cache file to load once the current cache has been saved.
	private String pendingFileName = "";
	/**
	 * Name of the file AudioCacheSaver is writing. saveCache will not start a second save of the
	 * same name, and saver broadcasts are only acted on when their FILENAME equals it. It is null
	 * until onCreate sets it to "".
	 */
	private String savingFileName;
	/**
	 * Name of the file AudioCacheLoader is reading. It guards repeated loads of the same name and
	 * filters loader broadcasts in the same way as savingFileName.
	 */
	private String loadingFileName;
	
	/**
	 * Replaced as a whole by the map parceled in a LOADED broadcast, and set to null in onDestroy.
	 * That is why each delegating method checks it for null.
	 */
	private CacheConnection cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private CacheListener listener;
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * On API 33 (TIRAMISU) and later the flag overload registers the receiver as not exported, so
	 * only this app's broadcasts reach it. Older versions lack that overload and use the plain
	 * call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
	}

	/**
	 * The map is parceled into the intent, and the cast means cache must be an AudioCacheMap. Null
	 * or empty names and a null map are skipped. For example, two requests to save "a.dat" before
	 * its SAVED arrives start the saver only once. A different name replaces savingFileName, so
	 * results for the earlier name are then ignored.
	 */
	private void saveCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			
			intent.putExtra("com.mivorio.dev710560.app779773.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
			
			saving = true;
			savingFileName = fileName;
			
			startService(intent);
		}
	}
	
	/**
	 * Sends the state's enum name as text, so receivers must compare it against CacheItemState
	 * names. It is called from the map listeners installed in onCreate and after a load.
	 */
	final void broadcastStatus(String fromUri, CacheItemState status)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev710560.app779773.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev710560.app779773.extra.FILE", fromUri);
		
		sendBroadcast(intent);
	}

	/**
	 * Kept on the service rather than set on the map, because the map listeners call it through a
	 * wrapper. That way it survives the map being swapped by a load.
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final boolean contains(String fromUri)
	{
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheItemState getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheItemState.NONE;
	}

	@Override
	public final String getPath(String fromUri)
	{
		return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final String allocatePath(String fromUri)
	{
		return cache != null ? cache.allocatePath(fromUri) : "";
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setItem(String fromUri, int progress, CacheItemState status)
	{
		if (cache != null) cache.setItem(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, CacheItemState status)
	{
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setPath(String fromUri, String path)
	{
		if (cache != null) cache.setPath(fromUri, path);
	}

	@Override
	public final void setDownloaded(String fromUri, boolean value)
	{
		if (cache != null) cache.setDownloaded(fromUri, value);
	}

	/**
	 * Only starts the loader. The loaded map arrives later in a LOADED broadcast handled by
	 * AudioCacheLoaderReceiver. The null-map check means no load can start after onDestroy.
	 */
	final void loadCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
			
			loading = true;
			loadingFileName = fileName;

			startService(intent);

			// Clearing a matching pending name stops the saver receiver from starting the same
			// load a second time when the current save ends.
			if (fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Turns FileDownloader broadcasts into map updates and rebroadcasts them under AudioCache
	 * actions. An event is handled only when its URI is non-empty and already in the current map,
	 * so events for entries absent from a newly loaded map are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent pIntent)
		{
			String action = pIntent.getAction();

			if ("com.mivorio.dev710560.app779773.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
				{
					String toPath = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItemState.DOWNLOADING);
			
					Intent intent = new Intent();
	
					intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
			
					intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", toPath);
					
					sendBroadcast(intent);
				}
			}
			
			// This test begins a new if chain, and the CANCELLED and ERROR branches below hang off
			// it. Each action string equals at most one constant, so at most one branch runs per
			// broadcast.
			if ("com.mivorio.dev710560.app779773.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
				{
					String toPath = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.TO_PATH");

					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
					
					// Defaults to false and is passed on unchanged, so a listener can start
					// playback after a download that download() requested with autoplay.
					boolean autoplay = pIntent.getBooleanExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
			
					Intent intent = new Intent();
				
					intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.DOWNLOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
				
					intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", toPath);
				
					intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", autoplay);
				
					sendBroadcast(intent);
				}
			}

			else
				if ("com.mivorio.dev710560.app779773.FileDownloader.broadcast.CANCELLED".equals(action))
					{
						String fromUri = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");
						
						if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) cache.setStatus(fromUri, CacheItemState.CANCELLED);
					}

			else
				if ("com.mivorio.dev710560.app779773.FileDownloader.broadcast.ERROR".equals(action))
					{
						String fromUri = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");
						
						if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
						{
							cache.setStatus(fromUri, CacheItemState.ERROR);
							
							// The downloader's ERROR_MESSAGE is sent on as the FILE extra. When it
							// is missing or empty, the generic broadcastError with an empty FILE
							// is sent instead.
							String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
							
							if (fileName != null && fileName.length() > 0)
							{
								Intent intent = new Intent();
					
								intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
					
								intent.putExtra("com.mivorio.dev710560.app779773.extra.FILE", fileName);
								
								sendBroadcast(intent);
							}
							
							else
							{
								broadcastError();
							}
						}
					}
		}
	}
	
	/**
	 * Acts only on broadcasts whose FILENAME equals loadingFileName, so late results from a load
	 * that has since been replaced or reset are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent pIntent)
		{
			String action = pIntent.getAction();
			
			if ("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName))
				{
					loadedFileName = fileName;
					
					// The whole map is replaced by the parceled one. The old map's listener goes
					// with it, which is why a new listener is installed below; without it, status
					// changes in the loaded map would not be broadcast.
					cache = (AudioCacheMap) pIntent.getParcelableExtra("com.mivorio.dev710560.app779773.extra.AUDIO_CACHE");
					
					if (fileName.equals(pendingFileName))
					{
						pendingFileName = "";
					}
	
					cache.setListener(new CacheListener()
						{
							@Override
							public final void onStatusChanged(String fileName, CacheItemState state)
							{
								broadcastStatus(fileName, state);
								if (listener != null) listener.onStatusChanged(fileName, state);
							}
						});
						
					Intent intent = new Intent();
	
					intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
	
					intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
						
					sendBroadcast(intent);
					
					// The loading state is cleared only after LOADED has been broadcast, so
					// loadCache for this name stays blocked until then.
					loading = false;
					loadingFileName = "";
				}
			}
			
			else
				if ("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
					String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
					
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastCancelled(fileName);
						
						loading = false;
						loadingFileName = "";
					}
				}
				else
					if ("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.ERROR".equals(action))
					{
						String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
						
						if (fileName != null && fileName.equals(loadingFileName))
						{
							// The generic error carries an empty FILE, not the cache file name.
							// Receivers cannot tell a load error from other errors by this
							// broadcast alone.
							broadcastError();
							
							loading = false;
							loadingFileName = "";
						}
					}
		}
	}


/**
 * The name must be non-null, since length() is called on it. With nothing loaded, the file is
 * loaded directly. If "a.dat" is loaded and "b.dat" is requested, pendingFileName becomes "b.dat"
 * and "a.dat" is saved; when that save reports SAVED, CANCELLED or ERROR, the saver receiver loads
 * "b.dat". Asking again for "a.dat" only clears the pending name.
 */
public final void requestCacheFile(String fileName)
{
	if (fileName.length() > 0)
	{
		if (loadedFileName == null || loadedFileName.length() == 0)
		{
			loadCache(fileName);
		}
		
		else
		{
			// Save the current cache first; the requested file is loaded once saving ends.
			if (!fileName.equals(loadedFileName))
			{
				// If a save of the loaded file is already running, saveCache skips this call, but
				// the running save's result still triggers the pending load.
				pendingFileName = fileName;
										
				saveCache(loadedFileName);
			}
			else
			{
				pendingFileName = "";
			}
		}
	}
}

/**
 * A generic ERROR broadcast with an empty FILE, used when there is no better detail to send.
 */
final void broadcastError()
{
	Intent intent = new Intent();
	
	intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);

	intent.putExtra("com.mivorio.dev710560.app779773.extra.FILE", "");
		
	sendBroadcast(intent);
}

/**
 * Shared by the loader and saver receivers. FILENAME here is the cache file name, not a source
 * URI.
 */
final void broadcastCancelled(String fileName)
{
	Intent intent = new Intent();
	
	intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.CANCELLED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
		
	intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
		
	sendBroadcast(intent);	
}

/**
 * Returns false for an empty or null URI, a null map, unavailable storage or an entry that is not
 * cached. Otherwise it returns true, even though deletion runs later in DeleteTask and its outcome
 * arrives only as a DELETED or ERROR broadcast. An empty stored path also gives true with nothing
 * done.
 */
public final boolean deleteCachedFile(final String fromUri)
{
	boolean result = true;
	
	if (fromUri == null || fromUri.length() <= 0 || cache == null)
	{
		result = false;
	}
	
	else
	if (!CachePreferences.isStorageAvailable())
	{
		result = false;
	}
	
	else
	if (!cache.isCached(fromUri))
	{
		result = false;
	}
		
	else
	{
					final String path = cache.getPath(fromUri);

					if (path != null && path.length() > 0)
					{
						File file = new File(path);
					
						// The file is already gone, so the entry is reset to not downloaded and
						// READY with no DeleteTask and no DELETED broadcast.
						if (!file.exists())
						{
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItemState.READY);
						}
						
						else
						{
							new DeleteTask(new DeleteCallback ()
								{
									@Override
									public final void onResult(boolean ok)
									{
										if (ok)
										{
											// The callback runs after this method has returned and
											// may follow onDestroy, which nulls the map, hence the
											// separate null checks.
											if (cache != null) cache.setDownloaded(fromUri, false);
											if (cache != null) cache.setStatus(fromUri, CacheItemState.READY);
							
											Intent intent = new Intent();
							
											intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.DELETED");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
							
											intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
											intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", path);
							
											sendBroadcast(intent);
										}
										
										else
										{
											// The ERROR broadcast here carries the URI as FILE
											// plus a readable message, unlike the generic error,
											// which sends an empty FILE.
											String msg = getString(R.string.unable_to_delete_file, path);
											
											Intent intent = new Intent();
											
											intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.ERROR");
											intent.addCategory(Intent.CATEGORY_DEFAULT);

											intent.putExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE", msg);
											intent.putExtra("com.mivorio.dev710560.app779773.extra.FILE", fromUri);
											
											sendBroadcast(intent);
										}
									}
								}).execute(path);
						}
					
					}
		}
		
		return result;
		}
	
	@Override
	public IBinder onBind(Intent pIntent)
	{
		// Clients that bind get a ServiceBinder around this instance and call the public methods,
		// such as download and requestCacheFile, directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent pIntent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		// The field initializer already creates a map, so this covers a null map or the shared
		// EMPTY sentinel, which must not be written to.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		
		// Each status change in the map is broadcast first and then passed to the outside
		// listener, if one is set.
		cache.setListener(new CacheListener()
			{
				@Override
				public final void onStatusChanged(String pFileName, CacheItemState pState)
				{
					broadcastStatus(pFileName, pState);
					if (listener != null) listener.onStatusChanged(pFileName, pState);
				}
			});
		
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app779773.FileDownloader.broadcast.DOWNLOADED");
			
			intentFilter.addAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.ERROR");
			// An intent matches only if each category it carries appears in the filter, so
			// CATEGORY_DEFAULT is listed to match broadcasts that add it.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast.SAVED");
			
			intentFilter.addAction("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				
				// Starting from "" rather than null keeps the equality checks in saveCache and the
				// receivers comparing against a real string.
				saving = false;
				savingFileName = "";
			}
		}
		

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.LOADED");
			
			intentFilter.addAction("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				
				loading = false;
				loadingFileName = "";
			}
		}		
	}

	@Override
	public void onDestroy()
	{
		// 브로드케스트 리시버를 해제한다.
		
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			
			downloaderReceiver = null;
		}
		
		// Clearing savingFileName here lets the final saveCache below start even if a save of the
		// same file was in flight. Its result will not be received, because the saver receiver has
		// just been unregistered.
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			
			saverReceiver = null;
			
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			
			loaderReceiver = null;
			
			loading = false;
			loadingFileName = "";
		}
		
		// 현재 캐쉬를 파일에 저장하기 위하여 명령한다.
		
		saveCache(loadedFileName);
		
		if (cache != null) cache.setListener(null);
		
		// From here on every CacheConnection method returns its empty default, and writes are dropped.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		// Each start intent must carry an action, since equals is called on it. START and SET_ITEM
		// only start the service. START_NOT_STICKY means the system does not recreate the service
		// after its process is killed until another explicit start.
		String action = pIntent.getAction();

		if (action.equals("com.mivorio.dev710560.app779773.AudioCache.action.START"))
		{
		}
		else
			if (action.equals("com.mivorio.dev710560.app779773.AudioCache.action.SAVE_CACHE"))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");

				// Without a FILENAME extra, SAVE_CACHE and LOAD_CACHE both use the same default
				// file, so a plain save and a plain load refer to one file.
				if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev710560.app779773_cache.dat";
				
				saveCache(fileName);
			}
		else
			if (action.equals("com.mivorio.dev710560.app779773.AudioCache.action.LOAD_CACHE"))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
				
				if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev710560.app779773_cache.dat";
				
				loadCache(fileName);
				
			}
		else
			if (action.equals("com.mivorio.dev710560.app779773.AudioCache.action.SET_ITEM"))
			{
			}
		else
			if (action.equals("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD"))
			{
				String fromUri = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");

				boolean overwrite = pIntent.getBooleanExtra("com.mivorio.dev710560.app779773.extra.OVERWRITE", false);
				
				boolean autoplay = pIntent.getBooleanExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
				
				download(fromUri, overwrite, autoplay);
			}
		else
			if (action.equals("com.mivorio.dev710560.app779773.AudioCache.action.DELETE"))
			{
				String fromUri = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");
				
				deleteCachedFile(fromUri);
			}
			
			return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when the file is already cached on disk or a download was started. It returns
	 * false for a null map, an empty URI or unavailable storage. When the entry is marked cached
	 * but its file is missing, it falls through and downloads again; overwrite set to true skips
	 * the cache check entirely.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// An existing cached file is reported instead of downloaded again; a missing one is downloaded.
			if (!overwrite && cache.isCached(fromUri))
			{
				String toPath = cache.getPath(fromUri);
			
				File f = new File(toPath);
				 		
				if (f.exists())
				{
					cache.setStatus(fromUri, CacheItemState.READY);
					
					Intent intent = new Intent();
					
					intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", toPath);
					
					intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", autoplay);
					
					sendBroadcast(intent);
					
					return true;
				}
				
			}
	
			// The status is set to QUEUED before the path is allocated, so cancelDownload sees
			// QUEUED until FileDownloader reports DOWNLOADING.
			if (CachePreferences.isStorageAvailable())
			{
				cache.setStatus(fromUri, CacheItemState.QUEUED);
	

				File dir = new File(cache.getCacheDirPath());
				
				// Creates the cache folder, if needed, before the downloader writes into it. The
				// result is not checked, so a failure shows up later as a download error.
				dir.mkdirs();
					
				String toPath = cache.allocatePath(fromUri);

				cache.setPath(fromUri, toPath);
				
				Intent intent = new Intent(this, FileDownloader.class);
	
				intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
				// Reads the path back from the map rather than using toPath, so the downloader
				// writes exactly where the map says the file lives.
				intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.mivorio.dev710560.app779773.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", autoplay);
				// The downloader always gets overwrite false. The caller's overwrite flag only
				// decides whether the existing-cache shortcut above is skipped.
				intent.putExtra("com.mivorio.dev710560.app779773.extra.OVERWRITE", false);
	
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
	
				// Passing text/html as unacceptable lets the downloader reject responses such as
				// an HTML error page instead of saving them as audio.
				intent.putStringArrayListExtra("com.mivorio.dev710560.app779773.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
	
				startService(intent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only a DOWNLOADING entry sends CANCEL to FileDownloader, and its CANCELLED broadcast then
	 * sets the CANCELLED state through FileDownloaderReceiver. A QUEUED entry is left as it is.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItemState status = cache.getStatus(fromUri);
			
			if (status == CacheItemState.QUEUED)
			{
			}
			else
				if (status == CacheItemState.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.dev710560.app779773.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					
					intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
					
					startService(intent);
				}
		}
	}
	
	/**
	 * SAVED, CANCELLED and ERROR each end the save and then load any pending file. A failed or
	 * cancelled save therefore still completes a switch started by requestCacheFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent pIntent)
		{
			String action = pIntent.getAction();

			if ("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName))
				{
					Intent intent = new Intent();
				
					intent.setAction("com.mivorio.dev710560.app779773.AudioCache.broadcast.SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
		
					intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
						
					sendBroadcast(intent);
					
					saving = false;
					savingFileName = "";
	
					if (pendingFileName != null && pendingFileName.length() > 0 )
					{
						// loadCache clears a matching pending name itself. Clearing it again here
						// also drops it when loadCache skipped the request, for example because
						// that file was already loading.
						loadCache(pendingFileName);
							
						pendingFileName = "";
					}				
				}
			}
			else
				if ("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
					String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
					
					if (fileName != null && fileName.equals(savingFileName))
					{
						broadcastCancelled(fileName);
						
						saving = false;
						savingFileName = "";
		
						if (pendingFileName != null && pendingFileName.length() > 0 )
						{
							loadCache(pendingFileName);
								
							pendingFileName = "";
						}	
					}
				}
			else
				if ("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
					String fileName = pIntent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
					
					if (fileName != null && fileName.equals(savingFileName))
					{
						broadcastError();
						
						saving = false;
						savingFileName = "";
		
						if (pendingFileName != null && pendingFileName.length() > 0 )
						{
							loadCache(pendingFileName);
								
							pendingFileName = "";
						}			
					}
				}
		}
	}
}
