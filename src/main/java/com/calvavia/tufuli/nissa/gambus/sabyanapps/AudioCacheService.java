/*
 * Runs the audio cache as an Android service that owns the current AudioCacheMap, starts helper
 * services to load, save, download and update it, and reacts to their local broadcasts. Clients
 * call the CacheServiceRef methods or send start intents, and download() queues a FileDownloader
 * job. Results come back as broadcasts to four inner receivers, which update the map, the pending
 * set and the active-download counter. Status changes from the map bump lastModified, and the map
 * is written through startSaver whenever hasChanged() is true, such as when the last counted
 * download ends and in onDestroy. A static registry of maps by filename is shared across the
 * process and lets a loaded map be swapped in as the current one.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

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
 * a service that manages an AudioCacheMap file
 * uses AudioCacheLoader, AudioCacheSaver to load and save cache data
 * uses FileDownloader to download remote files
 */

public class AudioCacheService extends Service implements CacheServiceRef
{
	// cache maps registered by file name
	private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Adds, replaces or removes a map in the static registry: a non-null map is stored under the
     * filename and a null map removes that entry. Null or empty filenames are ignored. The
     * registry is static, so an entry outlives the service instance that put it there and stays
     * until it is removed or replaced.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            // The registry is created on the first registration; before that, getCacheMap and
            // findCachedFile find nothing.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, for a name that was never registered, and before
     * anything has been registered.
     */
    public static AudioCacheMap getCacheMap(final String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

	/**
	 * The cached file of the track in any registered map, or null when none has it.
	 */
	static String findCachedFile(final String uri)
	{
		// Checks every registered map in the registry's iteration order and returns the path from
		// the first map whose entry is cached and whose file still exists on disk. A cached flag
		// whose file was removed outside the app is skipped, and the search goes on to the next
		// map.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				if (map.isCached(uri) && new File(map.getPath(uri)).exists()) {
					return map.getPath(uri);
				}
			}
		}
		return null;
	}

	/**
	 * The filter for the cache's broadcasts to the screens.
	 */
	static IntentFilter broadcastFilter()
	{
		// Builds one filter for the seven AudioCache actions listed. SAVED and CANCELLED, which
		// this service also sends, are not in the list, so a receiver registered with this filter
		// does not get them.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
				"ALREADY_IN_CACHE", "STATUS_CHANGE" }) {
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast." + action);
		}
		// Every broadcast sent by this service adds CATEGORY_DEFAULT, and an intent only matches a
		// filter that holds all of the intent's categories, so the filter needs it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	// file to load once the running save has finished
	private String nextFile = "";
	/** reports the results of deleting cached files
	 and broadcasts them to other components
	 */
	private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener()
	{
		// Turns the map's delete results into local broadcasts: DELETED with the uri and path on
		// success, otherwise ERROR carrying a message built from the unable_to_delete_file
		// resource and the path.
		@Override
		public void onDeleteResult(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	// directly accessible to other components within this package
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Handles the saver's three results, but only for the filename held in savingFile, so a result
	 * for any other save is ignored. Each result clears savingFile, which lets startSaver accept
	 * that filename again, and then starts any load queued in nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only SAVED advances lastSaved; hasChanged() compares lastModified against
					// it, so changes stamped after this moment still count as unsaved.
					lastSaved = System.currentTimeMillis();
					broadcastSaved(filename);
					// startSaver refuses a filename equal to savingFile, so this must be cleared
					// before another save of the same file can start.
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A failed save leaves lastSaved unchanged, so hasChanged() stays true and the
					// next saveIfChanged tries to write the map again.
					broadcastError();
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFile; // currently saving, or empty

	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFile; // currently loading, or empty

	/**
	 * Handles two kinds of loads. Plain loads of currentFile, started by loadFile, finish through
	 * setCurrentFile. Loads that carry MERGE_AND_DELETE, started by setSharedCacheFile, fold
	 * another cache file into the current map and then remove that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // check if options specified
                    boolean merge_and_delete = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map registered under the loaded name absorbs the current
                    // map, becomes the current map under currentFile, and the loaded file is
                    // deleted, flagged as not found and dropped from the registry. loadingFile is
                    // not touched, because setSharedCacheFile never sets it.
                    if (merge_and_delete) {
                        // A merge load of the current file itself changes nothing and sends no
                        // LOADED broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            boolean removed = false;
                            // The merge only goes ahead when a map is registered under the loaded
                            // filename; otherwise nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                            if (loadedMap != null) {
                                // set listeners:
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusListener;
                                    // merge the current map into the loaded one
                                    if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        // The direction matters: the current map's entries go into
                                        // the loaded map, and the loaded map object then replaces
                                        // the current one.
                                        loadedMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    // use the loaded map as the current map
                                    AudioCacheService.this.cacheMap = loadedMap;
                                    // register it under the current file
                                    AudioCacheService.registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                    removed = true;
                                }

                                // delete the merged file
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // result is ignored
                                        }
                                    }).execute(path);
                                }

                                // mark as not found
                                markNotFound(AudioCacheService.this, filename);

                                // forget the registered map
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // Only the registry entry goes; the map object lives on as
                                    // cacheMap under currentFile.
                                    cacheMaps.remove(filename);
                                }

                                removed = true;
                            }
                            if (removed) {
                                // notify outside listeners
                                lastModified = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // the requested file has now been loaded into the cache map
                        setCurrentFile(filename, true);
                        // delete any pending load command identical to this one
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        // notify outside listeners
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
                }
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // check first if loading file not set because an automatic merge was requested
                boolean merge_and_delete = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
                // A missing merge source is flagged in shared preferences rather than reported to
                // the screens, so later setSharedCacheFile calls skip it.
                if (merge_and_delete) {
                    // mark the file as missing so it is not looked for again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // check first if loading file not set because an automatic merge was requested
                boolean merge_and_delete = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and is not flagged as not found, so a
                // later setSharedCacheFile call with the same name tries it again.
                if (!merge_and_delete) {
                    String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
			}
		}
	}

	/**
	 * Applies FileDownloader results to the current map. A result is taken when the job's
	 * AUDIO_CACHE_FILENAME equals currentFile, or when its uri is already an entry in the current
	 * map. A download whose cache file is no longer current can therefore still be tracked here,
	 * and on DOWNLOADED it is also forwarded to AudioCacheUpdater for its own file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// results are for cache map
			String from_uri = null;
            String to_path = null;
            String source_filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUDIO_CACHE_FILENAME");
			// The source name is the currentFile value that download() put into the job when it
			// was queued, so it can differ from the current one after setCacheFile switches files.
			boolean fromCurrentFile = source_filename != null && source_filename.equals(currentFile);

			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
					(fromCurrentFile || cacheMap.contains(from_uri))) {
                    to_path = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH");
					// Marks the entry and adds the uri to the pending set. The active-download
					// counter is not changed here; only download() raises it.
					cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
			}
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean autoplay = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
				from_uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (fromCurrentFile || cacheMap.contains(from_uri)) {
                        to_path = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH");
						// save the new data for the currently selected cache map
						cacheMap.setPinned(from_uri, true);
						cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);
						// check if autoplay
						if (autoplay) {
							// The autoplay PendingIntent is fired once the file is recorded. If
							// its sender has cancelled it, the CanceledException is swallowed and
							// playback is simply skipped.
							PendingIntent pendingIntent = intent.getParcelableExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// the download counts as active if it belongs to the current map or is pending
                        boolean broadcast = fromCurrentFile || isPending(from_uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
                        // DOWNLOADED goes to the screens for every accepted result, counted or
                        // not.
                        broadcastDownloaded(from_uri, to_path);
						if (broadcast) {
							// Example: two queued downloads give activeDownloads 2. The first
							// result brings it to 1 and the notification stays up. The second
							// brings it to 0, which saves the map if it has changed and drops the
							// foreground notification. Values below zero are reset to 0.
							if (--activeDownloads <= 0) {
								// no more pending downloads
								// save if required then stop
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
                    }
					// the download belongs to another cache file: let AudioCacheUpdater record it there
					if (!fromCurrentFile) {
                        if (source_filename != null && source_filename.length() > 0) {
                            to_path = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH");
                            if (from_uri != null && from_uri.length() > 0
                                && to_path != null && to_path.length() > 0) {
                                Intent updater_intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All of the downloader's extras are copied, including any
                                    // AUTOPLAY and AUTOPLAY_INTENT, and then the three extras
                                    // below are set over them.
                                    updater_intent.putExtras(intent.getExtras());
                                }
                                updater_intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUDIO_CACHE_FILENAME", source_filename);
                                updater_intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.KEY", from_uri);
                                updater_intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PATH", to_path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                            }
                        }
                    }
                }
			}
			// Updates the progress notification with the destination's last path segment. Example:
			// "/x/audio_cache/a.mp3" is shown as "a.mp3", and a path with no '/' falls back to
			// splitting on '\\'.
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				from_uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
					(fromCurrentFile || cacheMap.contains(from_uri))) {
					long progress_bytes = intent.getLongExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PROGRESS_BYTES", 0);
					long total_bytes = intent.getLongExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TOTAL_BYTES", 0);
					// show name of destination file
					String file = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH");
					if (file != null) {
						int separatorIndex = file.lastIndexOf('/');
						if (separatorIndex < 0) {
							separatorIndex = file.lastIndexOf('\\');
						}
						if (separatorIndex >= 0) {
							file = file.substring(separatorIndex+1);
						}
					} else {
						file = "";
					}
                    // The byte counts are cast to int for setProgress, and the bar is determinate
                    // with total as its maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int)total_bytes,(int)progress_bytes,false)
                            .build();
                    // The id is the one passed to startForeground in download(), so this replaces
                    // the content of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Does the same pending and counter bookkeeping as DOWNLOADED, but sends no broadcast
			// to the screens.
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				from_uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
					(fromCurrentFile || cacheMap.contains(from_uri))) {
					cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);
					boolean broadcast = fromCurrentFile || isPending(from_uri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (broadcast) {
						if (--activeDownloads <= 0) {
							// no more pending downloads
							// save if required then stop
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.ERROR".equals(action)) {
				from_uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
                    (fromCurrentFile || cacheMap.contains(from_uri))) {
					// When the downloader sent a message, it is forwarded in the FILE extra of the
					// ERROR broadcast; without one, broadcastError sends an empty FILE.
					cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
					String error_message = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE");
					if (error_message != null && error_message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILE", error_message);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean broadcast = fromCurrentFile || isPending(from_uri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (broadcast) {
						if (--activeDownloads <= 0) {
							// no more pending downloads
							// save if required then stop
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles AudioCacheUpdater results for downloads that belong to other cache files. SAVED
	 * fires autoplay and always broadcasts DOWNLOADED, while CANCELLED and ERROR only do
	 * bookkeeping. The pending set and counter change only when the uri is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String uri_text = null;
            String path = null;
            boolean autoplay;
			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				uri_text = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.KEY");
				if (uri_text != null && uri_text.length() > 0) {
                    path = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PATH");
					// check if autoplay
					autoplay = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a uri that is still pending releases a slot of activeDownloads, so each
					// pending entry is counted down at most once between the two receivers.
					boolean broadcast = isPending(uri_text);
					if (broadcast) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri_text);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
                        broadcastDownloaded(uri_text, path);
						if (--activeDownloads <= 0) {
							// no more pending downloads
							// save if required then stop
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
                    } else {
                        broadcastDownloaded(uri_text, path);
                    }
				}
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				uri_text = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.KEY");
				if (uri_text != null && uri_text.length() > 0) {
					// Bookkeeping only; the screens get no CANCELLED broadcast for the uri.
					boolean cancel = isPending(uri_text);
					if (cancel) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri_text);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							// no more pending downloads
							// save if required then stop
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				uri_text = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.KEY");
				if (uri_text != null && uri_text.length() > 0) {
					// Like CANCELLED: no ERROR broadcast is sent, only the pending set and the
					// counter are updated.
					boolean cancel = isPending(uri_text);
					if (cancel) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri_text);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							// no more pending downloads
							// save if required then stop
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Kept null while empty: every removal path sets it to null once the set empties, and
	 * isPending treats null as empty.
	 */
	private Set<String> pendingDownloads; // if not empty, downloads are pending or active
	/**
	 * Raised only in download() when a job is queued, lowered by the receivers when a counted job
	 * ends, and reset to 0 if it would go below zero.
	 */
	private int activeDownloads; // number of downloads holding the foreground notification

	/**
	 * Empty until setCacheFile runs. It is sent with every download and cancel job as
	 * AUDIO_CACHE_FILENAME, and the receivers compare results against it.
	 */
	private String currentFile = "";
	/**
	 * lastSaved and lastModified hold System.currentTimeMillis() values; both start at 0, so
	 * hasChanged() is false until the first status change or load.
	 */
	private long lastSaved;
	private long lastModified;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it and stays
     * inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One builder is created lazily and reused. Each caller sets its own content text before
     * build(), so text from an earlier progress update is replaced. The "audio_cache" channel is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

	// directly accessible to other components within this package
	final void broadcastLoaded(String filename)
	{
		// Every broadcast helper below builds the same kind of intent: an AudioCache action,
		// CATEGORY_DEFAULT to match broadcastFilter, and the extras for that event, sent through
		// broadcastManager.
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by the saver receiver once a save of savingFile has finished.
	 */
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled saves and cancelled loads; the filename tells them apart.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the source uri and the local destination path of a download that has started.
	 */
	final void broadcastDownloading(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", uri);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for both FileDownloader and AudioCacheUpdater results, with the path the file was
	 * written to.
	 */
	final void broadcastDownloaded(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", uri);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a cached file has been removed, with the path it had.
	 */
	final void broadcastDeleted(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", uri);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	// error without a known file
	final void broadcastError()
	{
		// Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no
		// file or message to name.
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE holds whatever name the caller passes; the delete paths pass the track uri here.
	 */
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Trace: with currentFile "" the new file becomes current with loadFlags true, so entries
     * already in the working map are merged into its new map. With currentFile "a" and file "b",
     * the map is registered and saved under "a", then "b" is set up without a merge. Asking for
     * the current file again does nothing. file must not be null, since its length is read first.
     */
    @Override
    public void setCacheFile(String file)
    {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return; // its map has already been loaded
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // register the map under the current file
                    registerCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    setCurrentFile(file, true);
                    return;
                }
            }
            setCurrentFile(file, false);
        }
    }

    @Override
	public void setState(final String uri, final CacheItem.CacheState state)
	{
		// This and the setters below forward to the current map and do nothing once onDestroy has
		// cleared cacheMap.
		if (cacheMap != null) {
			cacheMap.setState(uri, state);
		}
	}

    @Override
	public void setProgress(final String uri, final int progress)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

    @Override
	public void setPinned(final String uri, final boolean enabled)
	{
		if (cacheMap != null) {
			cacheMap.setPinned(uri, enabled);
		}
	}

    /**
     * Sends CANCEL to FileDownloader with the uri, a timestamp and the current cache filename. The
     * entry's state, the pending set and the counter are left unchanged here.
     */
    @Override
	public void cancelDownload(final String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(uri);
			// Only queued or running downloads are cancelled. The FileDownloader's CANCELLED
			// broadcast later updates the state and the counter.
			if (state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING) {
				// cancel download of online library filename
				Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", uri);
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

    /**
     * Same as the full form with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
	public boolean download(final String uri)
	{
        // Queue the file for download
        // returns false if it couldn't be queued
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, when its cached file still exists (the entry
     * is set READY and ALREADY_IN_CACHE is broadcast), or when a new FileDownloader job is queued.
     * overwrite skips the cache check only; the job itself always carries OVERWRITE false.
     */
    @Override
    public boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent)
    {
        final String acceptHeader = "audio/*";
        // isPending accepts null, so this runs before the uri is checked. A repeat request for a
        // queued uri returns true without queuing a second job.
        if (isPending(uri)) {
            // already pending download
            return true;
        }
        boolean queued = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                // the file may have been deleted outside the app
                String path = cacheMap.getPath(uri);
                // If the cached flag is set but the file is gone, the code goes on to download it
                // again.
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    // broadcast the new status
                    Intent intent = new Intent();
                    intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", uri);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When storage is not writable, nothing is queued and the counter and notification
            // stay untouched.
            if (CachePolicy.isStorageWritable()) {
                // The counter and foreground notification are taken only for a download that is
                // queued, and its end releases them.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each queued job adds one to the counter, and one receiver result lowers it when
                // the job ends, so the foreground notification lasts until the last counted job
                // finishes.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // ensure path exists
                new File(cacheMap.getPath()).mkdirs();
                // generate filename for downloading online file
                final String path = cacheMap.outputFileName(uri);

                // store the destination file
                cacheMap.setPath(uri, path);

                // The destination path is read back from the map, after setPath has stored it, so
                // the job and the entry use the same path.
                final Intent intent = new Intent(this, FileDownloader.class);
                // source location of file. e.g. web address
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", uri);
                // location where file will be downloaded. e.g. local address
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TO_PATH", cacheMap.getPath(uri));
                // accept audio content only
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ACCEPT_HEADER", acceptHeader);
                // set whether to play automatically after downloading
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", autoplay);
                // set the source cache map file, so when the status changes it can be handled properly
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                // set the current timestamp, so a later request can be told apart from an earlier one
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TIMESTAMP", System.currentTimeMillis());
                // intent to send for autoplay once downloaded
                if (pendingIntent != null) {
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.OVERWRITE", false);
                // reject html responses
                ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(intent);

                // mark as pending
                addPendingDownload(uri);

                queued = true;
            }
        }
        // This returns false when the map is missing, the name is empty, or storage is not
        // writable.
        return queued;
    }

    /**
     * Saves the current map under the given name; startSaver ignores an empty name and a name
     * already being saved.
     */
    private void saveCache(final String filename)
    {
		startSaver(filename, cacheMap);
	}

    @Override
	public boolean delete(final String uri)
	{
		// delete existing file
		if (cacheMap != null && uri != null && uri.length() > 0) {
			// Returns false when there is no map, the uri is empty, storage is not writable, or
			// the entry is not cached. Otherwise it returns true, including when the stored path
			// is empty and nothing changes.
			if (CachePolicy.isStorageWritable()) {
				if (cacheMap.isCached(uri)) {
					// The path is read before anything else so the callback can still report it
					// after the entry changes.
					final String path = cacheMap.getPath(uri); // before delete
					if (!(path == null || path.length() == 0)) {
						if (new File(path).exists()) {
							// The file is deleted on a FileDeleteTask and true is returned before
							// the result arrives. The entry is only unpinned and set READY in the
							// callback, on success.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteResult(boolean success) {
									if (success) {
										// clear the cached flag
										cacheMap.setPinned(uri, false);
										cacheMap.setState(uri, CacheItem.CacheState.READY);
										// broadcast the new status
										broadcastDeleted(uri, path);
									} else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
							return true;
						} else {
							// clear the cached flag
							cacheMap.setPinned(uri, false);
							cacheMap.setState(uri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public CacheItem getCacheItem(final String uri)
	{
		// Without a map, an empty item is returned instead of null.
		return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.emptyItem();
	}

	@Override
	public boolean hasCacheItem(final String uri)
	{
		return (cacheMap != null) ? cacheMap.contains(uri) : false;
	}

	@Override
	public String getFilePath(final String fileName)
	{
		// Joins the name to the static cache directory, which onCreate sets to "audio_cache" under
		// the app's external files directory.
		return new File(AudioCacheMap.directory, fileName).getPath();
	}

	@Override
	public void setPosition(final String uri, final int position)
	{
		if (cacheMap != null) {
			cacheMap.setPosition(uri, position);
		}
	}

	@Override
	public void setPriority(final String uri, final int priority)
	{
		if (cacheMap != null) {
			cacheMap.setPriority(uri, priority);
		}
	}

	@Override
	public boolean isItemCached(final String uri)
	{
		return (cacheMap != null) ? cacheMap.isCached(uri) : false;
	}

	@Override
	public String getItemPath(final String uri)
	{
		return (cacheMap != null) ? cacheMap.getPath(uri) : "";
	}

	final boolean isPending(final String uri)
	{
		// False for a null uri and while the set is null.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void addPendingDownload(final String uri)
	{
		// ArraySet keeps one copy per uri, so a single removal clears a uri however often it was
		// added.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri); // mark as loading/pending
	}

    @Override
	public void setSharedCacheFile(final String file)
	{
        // Starts a merge-and-delete load of another cache file unless that file is already current
        // or was flagged as not found in shared preferences. The loader receiver finishes the
        // merge when LOADED arrives.
        if (file.length() > 0) {
            // check if file was not found in previous sessions
            boolean file_not_found = false;
            if (file.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPref != null) {
                    file_not_found = sharedPref.getBoolean("notfound_" + file, false);
                }
            }
            if (!file_not_found && !file.equals(currentFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME", file);
                loader.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
	}

	/**
	 * Writes "notfound_" plus the filename as true into the "AudioCacheService" preferences;
	 * apply() stores it asynchronously. Nothing in this class clears the flag, so the name stays
	 * skipped by setSharedCacheFile.
	 */
	private static void markNotFound(final Context context, final String filename)
    {
        // Set flag in shared preferences, so the file is not searched for again next time
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * Saves the current map under currentFile only when something changed after the last
	 * successful save.
	 */
	private void saveIfChanged()
	{
		if (hasChanged()) {
            startSaver(currentFile, cacheMap);
		}
	}

    /**
     * Registers the map under the filename before starting the saver, so getCacheMap(filename)
     * returns it while the save runs. A second save of the name already held in savingFile is
     * dropped, not queued. Starting a save of a different name replaces savingFile, so the
     * receiver then ignores the earlier save's result.
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saver.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    private void setCurrentFile(final String file, final boolean loadFlags)
    {
        // A map already registered under this filename is reused, and its listeners are
        // re-attached to this service. When none is registered, a new map is registered and the
        // file is loaded into it asynchronously. The LOADED broadcast for currentFile then calls
        // back here with loadFlags set.
        AudioCacheMap newMap = getCacheMap(file);
        // Example with loadFlags false and no map for "b": a fresh empty map is registered under
        // "b" and loaded, and the previous map keeps only its own registration.
        if (newMap == null) {
            // build new map; with loadFlags it starts with the working map's entries
            AudioCacheMap workingMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (loadFlags && workingMap != null) {
                cacheMap.merge(workingMap);
            }
            cacheMap.statusListener = statusListener;
            registerCacheMap(file, cacheMap);
            loadFile(file);
        } else {
            // the requested file has now been loaded into the cache map
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // With loadFlags, the outgoing map's entries are merged into the registered one,
            // unless both are the same object.
            if (loadFlags) {
                if (cacheMap != null&& newMap != cacheMap) {
                    // merge the current map into the new one
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // store the new file
        currentFile = file;
    }

    /**
     * Example: a status change at 2000 ms after a save at 1500 ms makes this true; a save
     * finishing at 2500 ms makes it false again.
     */
    private boolean hasChanged()
	{
		return lastModified > lastSaved;
	}

	// live status listener for outside components
	private StatusListener listener;

	// status listener receives status changed events
	// and broadcasts them to other components
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(final String uri, final CacheItem.CacheState state)
		{
			// set the modified date, so a later save knows the map changed
			lastModified = System.currentTimeMillis();
			// Each map status change is broadcast as STATUS_CHANGE, with the state's enum name in
			// STATUS and the uri in FILE.
			Intent intent = new Intent();
			intent.setAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.STATUS", state.name());
			intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			// The direct listener is called after the broadcast, with the same uri and state.
			if (listener != null) {
				listener.onStatusChanged(uri, state);
			}
		}
	};

    @Override
	public void onCreate()
	{
		// broadcastManager is set first, because the listeners and receivers set up below send and
		// register through it.
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The cache directory is a static field, so every AudioCacheMap and getFilePath use the
		// path set here.
		AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the low-importance channel has no
        // badge, lights or vibration and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

		// The field initializer already made a map, so this only replaces one that is null or the
		// EMPTY map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
            String actions[] = {
				"com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.DOWNLOADED",
				"com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.DOWNLOADING",
				"com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.PROGRESS",
				"com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.CANCELLED",
				"com.calvavia.tufuli.nissa.gambus.sabyanapps.FileDownloader.broadcast.ERROR"
			};
            // The filter starts with the first action and gets the rest added, so one receiver
            // handles all five downloader results.
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                filter.addAction(actions[i]);
            }
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

        if (saverReceiver == null) {
            String actions[] = {
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast.SAVED",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast.CANCELLED",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast.ERROR"
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as null; setting it to "" here lets the equals checks in the
                // receivers and startSaver run on a known value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            String actions[] = {
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.LOADED",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.CANCELLED",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheLoader.broadcast.ERROR"
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile is initialised here for the same reason, before loadFile compares
                // against it.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            String actions[] = {
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.broadcast.SAVED",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.broadcast.CANCELLED",
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheUpdater.broadcast.ERROR"
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Each start intent must have an action, because action.equals is called on it directly.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
			// A missing filename falls back to currentFile; if both are empty, saveCache ignores
			// the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean if_changed = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when hasChanged() is true; without
			// it, the map is saved every time.
			if (!if_changed || hasChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// Uses the same fallback to currentFile; loadFile ignores empty names and a file that
			// is already loading.
			loadFile(filename);
		} else if (action.equals("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
			final PendingIntent pendingIntent = intent.getParcelableExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT");
			// Same path as a bound client's download call, so a uri that is already pending or
			// cached is handled the same way.
			download(uri, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI");
			delete(uri);
		}
		return START_NOT_STICKY;
	}

    @Override
	public void onDestroy()
	{
		// The receivers are removed first, so results that arrive after this, including the save
		// started below, are not handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// Saves before the map is dropped, while cacheMap and currentFile are still set.
		saveIfChanged();
		if (cacheMap != null) {
			// The listeners are detached because the map can stay in the static registry after the
			// service is gone.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

    @Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true asks the system to call onRebind when new clients bind later.
		return true;
	}

    final void loadFile(final String file)
    {
        // A file that is already in loadingFile is not requested a second time. loadingFile is set
        // before the loader starts, so the receiver can match the result to it.
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FILENAME", file);
            loadingFile = file;
            startService(loader);

            // delete any pending load command identical to this one
            if (file.equals(nextFile)) {
                nextFile = "";
            }
        }
    }
}
