/*
 * Keeps an in-memory map of audio downloads keyed by source URI and drives helper services that
 * download files, save the map to a named file, load it back, and update a map stored under
 * another filename. Requests arrive as onStartCommand actions or AudioCacheApi calls; a new
 * download marks its item QUEUED, starts FileDownloader tagged with currentFile and enters the
 * foreground. Inner receivers registered in onCreate take the helpers' local broadcasts, update
 * item state, the pending set and activeDownloads, and rebroadcast results. When activeDownloads
 * reaches zero the map is saved if changed and the foreground ends. A static registry maps cache
 * filenames to map instances.
 */
package com.evretec.notification.sounds;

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
 * Service that manages the audio download cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
   /**
    * Static, so it is shared across service instances in the process and outlives onDestroy. It
    * stays null until registerCache first gets a non-empty filename, and getCache treats null as
    * an empty registry. startSave and switchCache register maps here by filename.
    */
   private static Map<String, AudioCacheMap> cacheRegistry;

   // Cached notification builder for foreground downloading notification.
   private NotificationCompat.Builder notificationBuilder;

   /**
    * Incremented once per startForegroundWith call and decremented by receivers when a pending
    * download finishes, is cancelled or fails; it is clamped at zero. Example: two downloads start
    * (2), one finishes (1, notification stays), the other fails (0), so the map is saved if
    * changed and the foreground ends.
    */
   private int activeDownloads;
   /**
    * The four receivers are created and registered in onCreate only while null, and unregistered
    * and nulled in onDestroy, so each is registered at most once per service life.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /** Filename of the current cache. */
   String currentFile = "";
   /**
    * Source URIs handed to FileDownloader or reported as DOWNLOADING and not yet settled. Each
    * removal path sets it back to null once it empties, and addPendingDownload recreates it, so
    * null means no pending downloads.
    */
   private Set<String> pendingDownloads;
   /**
    * Filename of a load to run once the current save settles; the saver receiver loads it on
    * SAVED, CANCELLED or ERROR, and load and the loader receiver clear it when that filename is
    * loaded.
    */
   private String queuedFile = "";
   /**
    * Compared with lastChangeTime by hasChangedSinceSave. It is set only when a SAVED reply
    * matches savingFile, to the time that save started, so changes made meanwhile stay unsaved.
    */
   private long lastSaveTime;
   /**
    * Set by startSave when it starts the saver, and copied into lastSaveTime only when the
    * matching SAVED reply arrives.
    */
   private long saveStartTime;
   /**
    * Stamped by statusListener on every item state change and by the loader receiver after a load
    * or merge; hasChangedSinceSave compares it with lastSaveTime to decide whether saveIfChanged
    * writes.
    */
   private long lastChangeTime;
   /**
    * Filename of the save in flight, or empty when none; onCreate and onDestroy reset it to empty.
    * startSave refuses a second save of the same name, and saver replies for any other filename
    * are ignored.
    */
   private String savingFile;
   /**
    * Filename of the load in flight, or empty when none; load skips a request for the same name,
    * and cancelled, not-found and error replies only act when their filename matches it.
    */
   private String loadingFile;
   private NotificationManager notificationManager;
   /**
    * Given to every map this service creates or adopts. The map reports a path, a file name and
    * whether deleting worked; success becomes a DELETED broadcast, failure an ERROR broadcast with
    * a localized message naming the file.
    */
   private AudioCacheMap.EvictionListener evictionListener = (filePath, fileName, deleted)-> {
      if (deleted) {
         broadcastDeleted(filePath, fileName);
      } else {
         broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, fileName));
      }
   };
   /**
    * Initialized with the instance, before onCreate, with the default size and eviction listener;
    * onCreate keeps it unless it is null or AudioCacheMap.DEFAULT_MAP, and switchCache or a
    * merging load can replace it later.
    */
   AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
   /**
    * When non-null it receives each status event after the STATUS_CHANGE broadcast.
    */
   private StatusListener externalListener;
   /**
    * Attached to the current map in onCreate, switchCache and the loader receiver. Stamping
    * lastChangeTime first means any item state change makes hasChangedSinceSave true, so a later
    * saveIfChanged writes the map. The broadcast carries the state's enum name and the file path.
    */
   private StatusListener statusListener = (filePath, state)-> {
      lastChangeTime = System.currentTimeMillis();

      // Broadcast state change.
      AudioCacheService.this.broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.STATUS_CHANGE")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.STATUS", state.name())
         .putExtra("com.evretec.notification.sounds.extra.FILE", filePath));

      // If the client has provided an external status listener, pass along the event as well.
      if (externalListener != null) {
         externalListener.onStatusChanged(filePath, state);
      }
   };

   /**
    * Set in onCreate and used for every broadcast and receiver registration here, so these
    * messages stay inside the app process.
    */
   LocalBroadcastManager broadcaster;

   /**
    * Size argument passed to each AudioCacheMap this service creates: 1024.
    */
   static int getDefaultCacheSize() {
      return 1024;
   }

   /**
    * Each call counts one more active download, so it must be paired with a decrement in a
    * receiver or the foreground would not end. All calls use the same notification id, so there is
    * one notification whose content is replaced each time.
    */
   private void startForegroundWith(Notification notification) {
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Registers a cache under the given filename, or removes the registered cache when
    * <code>cache</code> is null.
    *
    * @param filename the filename of the cache for a unique reference
    * @param cache the cache to be registered
    */
   public static void registerCache(String filename, AudioCacheMap cache) {
      // Null or empty names are ignored for both registering and removing, which also keeps them
      // out of the registry's keys.
      if (filename == null || filename.length() == 0) return;

      // ConcurrentHashMap rejects null keys and values; the checks before and the branch below
      // keep nulls from reaching put.
      if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();

      if (cacheRegistry == null) return;

      // A null cache unregisters the filename instead of storing null.
      if (cache != null) {
         cacheRegistry.put(filename, cache);
      } else {
         cacheRegistry.remove(filename);
      }
   }

   /**
    * Returns null for a null or empty filename, before any registration, or when nothing is
    * registered under that name.
    */
   public static AudioCacheMap getCache(String filename) {
      if (filename != null && filename.length() > 0 && cacheRegistry != null) {
         return cacheRegistry.get(filename);
      }

      return null;
   }

   /**
    * Reads the flag markNotFound stores in the private "AudioCacheService" preferences under
    * "notfound_" plus the filename, defaulting to false. The filename must be non-null, since its
    * length is read first; an empty name returns false without touching preferences.
    */
   static boolean wasNotFound(Context context, String currentFile) {
      if (currentFile.length() > 0) {
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
            MODE_PRIVATE);

         if (preferences != null) {
            return preferences.getBoolean("notfound_" + currentFile, false);
         }
      }

      return false;
   }

   /**
    * Example: file "alerts.cache" sets key "notfound_alerts.cache" to true, which wasNotFound then
    * reports. apply() writes to disk asynchronously, but the in-memory preferences see the value
    * at once.
    */
   private static void markNotFound(Context context, String file) {
      if (file == null || file.length() == 0) return;

      // Remember that the file is not present.
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
         MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putBoolean("notfound_" + file, true);
            editor.apply();
         }
      }
   }

   /**
    * Saves under currentFile only when a change was stamped after the start time of the last
    * acknowledged save; startSave then ignores an empty currentFile or a save of that name already
    * in flight.
    */
   private void saveIfChanged() {
      if (hasChangedSinceSave()) {
         startSave(currentFile, cache);
      }
   }

   /**
    * Tells listeners a requested URI is already on disk, with its stored path.
    */
   private void broadcastAlreadyInCache(String fromUri, String toPath) {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.ALREADY_IN_CACHE")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.FROM_URI", fromUri)
         .putExtra("com.evretec.notification.sounds.extra.TO_PATH", toPath));
   }

   /**
    * Strictly greater, so a change stamped in the same millisecond as the last acknowledged save
    * start counts as saved. Both values start at zero, so nothing counts as changed until the
    * first stamp.
    */
   private boolean hasChangedSinceSave() {
      return lastChangeTime > lastSaveTime;
   }

   /**
    * Built once and reused; the progress handler and downloadWithOptions change its content text
    * and progress in place, so each build reflects the last values set. The "audio_cache" channel
    * it names is created in onCreate on Android O and later.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
            "audio_cache")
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
    * Registers the map before starting the saver and passes only the filename in the intent. A
    * request for the name already being saved returns; a different name replaces savingFile, after
    * which replies for the earlier save no longer match and are ignored.
    */
   private void startSave(String filename, AudioCacheMap cache) {
      if (filename == null || filename.length() == 0 || cache == null) return;
      if (filename.equals(savingFile)) return;

      Intent saveFile = new Intent(this, AudioCacheSaver.class);

      registerCache(filename, cache);
      saveFile.putExtra("com.evretec.notification.sounds.extra.FILENAME", filename);
      savingFile = filename;
      // The start time, not the finish time, later becomes lastSaveTime, so changes stamped while
      // the save runs still count as unsaved.
      saveStartTime = System.currentTimeMillis();

      // On Android O and later this starts the saver as a foreground service, which must then call
      // startForeground promptly; on older versions ContextCompat uses startService.
      ContextCompat.startForegroundService(this, saveFile);
   }

   /**
    * Takes the text after the last '/', or after the last '\' when there is no '/'. Examples:
    * "/sdcard/a/clip.mp3" gives "clip.mp3", "C:\x\b.wav" gives "b.wav", "clip.mp3" is returned
    * unchanged, "dir/" gives "", and null gives "".
    */
   static String getFileNameFromPath(String path) {
      if (path == null) return "";
      int slash = path.lastIndexOf('/');

      if (slash < 0) {
         slash = path.lastIndexOf('\\');
      }

      if (slash >= 0) {
         path = path.substring(slash + 1);
      }

      return path;
   }

   /**
    * Creates the set lazily because the removal paths null it once empty; adding a URI already
    * present changes nothing.
    */
   private void addPendingDownload(String fromUri) {
      if (pendingDownloads == null) {
         pendingDownloads = new ArraySet<>();
      }

      pendingDownloads.add(fromUri);
   }

   /**
    * Saves the current map under the given name, which may differ from currentFile.
    */
   void save(String filename) {
      startSave(filename, cache);
   }

   /**
    * These item setters do nothing when the map is null, as after onDestroy.
    */
   public void setItemProgress(String filePath, int progress) {
      if (cache == null) return;
      cache.setProgress(filePath, progress);
   }

   public void setItemProgressState(String filePath, int progress, CacheItem.CacheState state) {
      if (cache == null) return;
      cache.setProgressState(filePath, progress, state);
   }

   public void setItemState(String filePath, CacheItem.CacheState state) {
      if (cache == null) return;
      cache.setState(filePath, state);
   }

   /**
    * Announces a finished download with its source URI and stored path.
    */
   void broadcastDownloaded(String fromUri, String toPath) {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.DOWNLOADED")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.FROM_URI", fromUri)
         .putExtra("com.evretec.notification.sounds.extra.TO_PATH", toPath));
   }

   /**
    * When no map is registered under the filename, a fresh one is created, registered, and a load
    * of that filename started; registering first means a later call with the same name adopts it
    * instead of creating another. Otherwise the registered map gets this service's listeners and
    * becomes current, optionally after mergeFrom with the previous map. currentFile changes in
    * both cases.
    */
   void switchCache(String filename, boolean merge) {
      AudioCacheMap cache = getCache(filename);

      if (cache == null) {
         // Cache was missing. Create a new one, register it and load its stored contents.
         this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
         this.cache.statusListener = statusListener;
         registerCache(filename, this.cache);
         load(filename);
      } else {
         // Attach this service's listeners to the registered cache.
         cache.evictionListener = evictionListener;
         cache.statusListener = statusListener;

         // If switching to another cache, merge the downloaded files into it.
         if (merge && this.cache != null && cache != this.cache) {
            cache.mergeFrom(this.cache);
         }

         this.cache = cache;
      }

      // Later downloads tag their intents with this name, which the downloader receiver compares
      // to decide whether a reply belongs to the current map.
      currentFile = filename;
   }

   /**
    * Returns true when the URI is already pending, already on disk, or handed to the downloader.
    * It returns false when downloading is not allowed, or when there is no cache or the URI is
    * empty. Foreground mode and the counter increment come only with a download handed to the
    * downloader, so that a download's end takes them back.
    */
   public boolean downloadWithOptions(String fromUri, boolean allowOverwrite, boolean autoplay, PendingIntent playPending) {
      // Do nothing if file is already downloading or queued for download.
      if (isPendingDownload(fromUri)) {
         // A repeat request for a pending URI returns true without a second notification or
         // counter increment.
         return true;
      }

      if (cache != null && fromUri != null && fromUri.length() > 0) {
         // With overwrite off, an entry whose file still exists is reported as READY and
         // ALREADY_IN_CACHE; an entry whose file is gone falls through and is downloaded again.
         if (!allowOverwrite && cache.hasFile(fromUri)) {
            // Already have this file.
            String toPath = cache.getFilePath(fromUri);
            File file = new File(toPath);

            if (file.exists()) {
               cache.setState(fromUri, CacheItem.CacheState.READY);
               broadcastAlreadyInCache(fromUri, toPath);

               return true;
            }
         }

         // Checked after the on-disk case, so files already stored are still reported when
         // downloading is not allowed.
         if (!DownloadPreferences.isDownloadAllowed()) {
            // Don't download if download is prevented.
            return false;
         }

         // Mark the file as queued for download.
         cache.setState(fromUri, CacheItem.CacheState.QUEUED);

         // Create the directory if it does not exist!
         File dir = new File(cache.getDirectory());
         // mkdirs returns false when the directory already exists or cannot be made; the result is
         // not checked.
         dir.mkdirs();

         // The new path is stored on the item first, and the intent then reads it back through
         // getFilePath.
         String toPath = cache.createPath(fromUri);
         cache.setPath(fromUri, toPath);
         Intent download = new Intent(this, FileDownloader.class);

         download.putExtra("com.evretec.notification.sounds.extra.FROM_URI", fromUri);
         download.putExtra("com.evretec.notification.sounds.extra.TO_PATH", cache.getFilePath(fromUri));
         // Asks for audio through the Accept header, and below lists text/html as an unacceptable
         // response type.
         download.putExtra("com.evretec.notification.sounds.extra.ACCEPT_HEADER", "audio/*");
         download.putExtra("com.evretec.notification.sounds.extra.AUTOPLAY", autoplay);
         // The downloader receiver reads AUDIO_CACHE_FILENAME from replies and compares it with
         // currentFile; a non-matching DOWNLOADED reply is forwarded to AudioCacheUpdater.
         download.putExtra("com.evretec.notification.sounds.extra.AUDIO_CACHE_FILENAME", currentFile);
         download.putExtra("com.evretec.notification.sounds.extra.TIMESTAMP", System.currentTimeMillis());

         if (playPending != null) {
            download.putExtra("com.evretec.notification.sounds.extra.AUTOPLAY_INTENT", playPending);
         }

         download.putExtra("com.evretec.notification.sounds.extra.OVERWRITE", false);

         ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
         unacceptableMimeTypes.add("text/html");
         download.putStringArrayListExtra("com.evretec.notification.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
         // Run in the foreground while downloading.
         startForegroundWith(getNotificationBuilder()
            .setContentText("")
            .build());
         // Foreground starts before the downloader, and the URI joins the pending set afterwards;
         // both happen before returning, so a repeat request on this thread finds it pending.
         startService(download);
         addPendingDownload(fromUri);
         return true;
      }

      // Reached for a null map or a null or empty URI.
      return false;
   }

   /**
    * Gets the cache directory.
    *
    * @return the cache directory, or an empty string if Cache is missing
    */
   public String getCacheDirectory() {
      if (cache != null) {
         return cache.getDirectory();
      }

      return "";
   }

   /**
    * Ignores empty names and a load of the name already loading; loadingFile stays set until a
    * loader reply for it clears it. The loader is started with startService, unlike the saver, and
    * a matching queuedFile is cleared since its load is now under way.
    */
   void load(String filename) {
      if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) return;
      Intent loadFile = new Intent(this, AudioCacheLoader.class);

      loadFile.putExtra("com.evretec.notification.sounds.extra.FILENAME", filename);
      loadingFile = filename;
      startService(loadFile);

      if (filename.equals(queuedFile)) {
         queuedFile = "";
      }
   }

   /**
    * Puts the first argument under FROM_URI and the second under TO_PATH; delete passes URI and
    * path, the eviction listener passes path and file name.
    */
   void broadcastDeleted(String filePath, String fileName) {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.DELETED")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.FROM_URI", filePath)
         .putExtra("com.evretec.notification.sounds.extra.TO_PATH", fileName));
   }

   public void setItemFlag(String filePath, boolean flagValue) {
      if (cache == null) return;
      cache.setFlag(filePath, flagValue);
   }

   /**
    * Generic error with an empty FILE and no message; used when a save or load fails or a download
    * error carries no message.
    */
   void broadcastError() {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.ERROR")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.FILE", ""));
   }

   void broadcastErrorMessage(String filePath, String error) {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.ERROR")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.ERROR_MESSAGE", error)
         .putExtra("com.evretec.notification.sounds.extra.FILE", filePath));
   }

   /**
    * False when the set is null or the URI is null.
    */
   boolean isPendingDownload(String fromUri) {
      return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
   }

   /**
    * Download without overwrite or autoplay.
    */
   public boolean download(final String fromUri) {
      return downloadWithOptions(fromUri, false, false, null);
   }

   /**
    * Returns false when downloading is not allowed, there is no map, the URI is empty or it has no
    * entry. Any existing entry gives true, even when its path is empty and nothing happens, and
    * the result comes before the background delete finishes.
    */
   public boolean delete(final String fromUri) {
      // Do not delete if downloading is not allowed.
      if (cache == null || fromUri == null || fromUri.length() <= 0 || !DownloadPreferences.isDownloadAllowed()) {
         return false;
      }

      if (cache.hasFile(fromUri)) {
         final String path = cache.getFilePath(fromUri);

         if (path != null && path.length() > 0) {
            File file = new File(path);

            if (file.exists()) {
               // Delete the file in the background.
               FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteListener() {
                  @Override
                  public void onDeleted(boolean deleted) {
                     if (deleted) {
                        // The file was deleted, so update the item.
                        cache.setFlag(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                     } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                           path));
                     }
                  }
               });

               fileDeleter.execute(path);
            } else {
               // The file is deleted, so update the item.
               cache.setFlag(fromUri, false);
               cache.setState(fromUri, CacheItem.CacheState.READY);
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Without a map, CacheItem.empty() is returned in place of null.
    */
   public CacheItem getItem(String fromUri) {
      if (cache != null) {
         return cache.getItem(fromUri);
      }

      return CacheItem.empty();
   }

   public boolean isStored(String fromUri) {
      if (cache != null) return cache.isStored(fromUri);

      return false;
   }

   public boolean hasFile(String fromUri) {
      if (cache != null) return cache.hasFile(fromUri);

      return false;
   }

   /**
    * These lookups return "" or false when there is no map.
    */
   public String getFilePath(String fromUri) {
      if (cache != null) {
         return cache.getFilePath(fromUri);
      }

      return "";
   }

   public String getFileName(String fromUri) {
      if (cache != null) {
         return cache.getFileName(fromUri);
      }

      return "";
   }

   /**
    * Announces a loaded or merged cache file by name.
    */
   void broadcastLoaded(String filename) {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.LOADED")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.FILENAME", filename));
   }

   /**
    * Announces a cancelled save or load by cache filename.
    */
   void broadcastCancelled(String filename) {
      broadcaster.sendBroadcast(new Intent()
         .setAction("com.evretec.notification.sounds.AudioCache.broadcast.CANCELLED")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.evretec.notification.sounds.extra.FILENAME", filename));
   }

   /**
    * A new binder object is constructed with this service for each onBind call.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   /**
    * broadcaster is set first because the receiver registrations below need it.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification channels exist only from Android O; "audio_cache" must exist before the
      // foreground notification is posted. It uses low importance, is hidden on the lock screen
      // and shows no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);

         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         notificationManager.createNotificationChannel(channel);
      }

      // Replaces a missing map or AudioCacheMap.DEFAULT_MAP with a new one of the default size.
      if (cache == null || cache == AudioCacheMap.DEFAULT_MAP) {
         // Create a new cache if there is none yet.
         cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
      }

      // Attaches statusListener so item changes stamp lastChangeTime and are broadcast.
      cache.statusListener = statusListener;

      // Receiver for file downloader broadcasts.
      if (downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evretec.notification.sounds.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.evretec.notification.sounds.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.evretec.notification.sounds.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.evretec.notification.sounds.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.evretec.notification.sounds.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();

         if (downloaderReceiver != null) {
            broadcaster.registerReceiver(downloaderReceiver, filter);
         }
      }

      // Receiver for persisting the cache metadata.
      if (saverReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evretec.notification.sounds.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.evretec.notification.sounds.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.evretec.notification.sounds.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();

         if (saverReceiver != null) {
            broadcaster.registerReceiver(saverReceiver, filter);
            // Any save state from before is dropped when the receiver is registered.
            savingFile = "";
         }
      }

      // Receiver for loading cached metadata.
      if (loaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evretec.notification.sounds.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.evretec.notification.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.evretec.notification.sounds.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.evretec.notification.sounds.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();

         if (loaderReceiver != null) {
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
         }
      }

      // Receiver for updating cache items when in another cache.
      if (updaterReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evretec.notification.sounds.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.evretec.notification.sounds.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.evretec.notification.sounds.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();

         if (updaterReceiver != null) {
            broadcaster.registerReceiver(updaterReceiver, filter);
         }
      }
   }

   /**
    * Receivers go first, so no helper reply reaches this instance afterwards, and savingFile is
    * cleared. saveIfChanged runs next while the map is still set; with savingFile empty, startSave
    * does not skip it, though its reply is no longer received here. Detaching the listeners
    * matters because the map may stay in the static registry after the service is gone.
    */
   @Override
   public void onDestroy() {
      if (downloaderReceiver != null) {
         broadcaster.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null) {
         broadcaster.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFile = "";
      }

      if (loaderReceiver != null) {
         broadcaster.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFile = "";
      }

      if (updaterReceiver != null) {
         broadcaster.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      saveIfChanged();

      if (cache != null) {
         cache.statusListener = null;
         cache.evictionListener = null;
      }

      // With the map null, API calls fall back to their empty results.
      cache = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Dispatches on the intent action, which must be present since getAction() is dereferenced;
    * unknown actions do nothing. START_NOT_STICKY means the system does not recreate the service
    * after killing it unless new start requests are pending, so no null intent comes from a
    * restart.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      // START only brings the service up; onCreate has already run by this point.
      if (action.equals("com.evretec.notification.sounds.AudioCache.action.START")) return START_NOT_STICKY;

      if (action.equals("com.evretec.notification.sounds.AudioCache.action.SAVE_CACHE")) {
         String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

         // Without a FILENAME extra, saves or loads currentFile; if both are empty, the guards in
         // startSave or load make it a no-op.
         if ((filename == null || filename.length() == 0) && currentFile != null &&
            currentFile.length() > 0) {
            // Save the current cache, if possible.
            filename = currentFile;
         }

         boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.notification.sounds.extra.ONLY_IF_CHANGED",
            false);

         // With ONLY_IF_CHANGED set, the save happens only when hasChangedSinceSave is true.
         if (!onlyIfChanged || hasChangedSinceSave()) {
            save(filename);
         }
      } else if (action.equals("com.evretec.notification.sounds.AudioCache.action.LOAD_CACHE")) {
         String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

         if ((filename == null || filename.length() == 0) &&
            currentFile != null && currentFile.length() > 0) {
            // Load the current cache, if possible.
            filename = currentFile;
         }

         load(filename);
      } else if (action.equals("com.evretec.notification.sounds.AudioCache.action.SET_ITEM")) {
         // Nothing to do for this action.
      } else if (action.equals("com.evretec.notification.sounds.AudioCache.action.DOWNLOAD")) {
         String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.evretec.notification.sounds.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.evretec.notification.sounds.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.notification.sounds.extra.AUTOPLAY_INTENT");
         // The boolean result is dropped; callers learn the outcome from broadcasts.
         downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
      } else if (action.equals("com.evretec.notification.sounds.AudioCache.action.DELETE")) {
         String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");
         delete(fromUri);
      }

      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Returning true makes the system call onRebind when clients bind again.
    */
   @Override
   public boolean onUnbind(Intent intent) {
      return true;
   }

   /**
    * Replies from AudioCacheSaver count only when their filename equals savingFile. Each outcome
    * clears savingFile, so the next save of that name can start, and then runs any queued load.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.evretec.notification.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            if (filename != null && filename.equals(savingFile)) {
               // Example: save starts at t=1000, an item changes at t=1500, SAVED arrives at
               // t=2000. lastSaveTime becomes 1000, below lastChangeTime 1500, so the map still
               // counts as changed and saveIfChanged will write again.
               lastSaveTime = saveStartTime;

               // Cache saved.
               broadcaster.sendBroadcast(new Intent()
                  .setAction("com.evretec.notification.sounds.AudioCache.broadcast.SAVED")
                  .addCategory(Intent.CATEGORY_DEFAULT)
                  .putExtra("com.evretec.notification.sounds.extra.FILENAME", filename));

               savingFile = "";

               if (queuedFile != null && queuedFile.length() > 0) {
                  // Load any last minute queued up cache.
                  load(queuedFile);
                  queuedFile = "";
               }
            }
         } else if ("com.evretec.notification.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            if (filename != null && filename.equals(savingFile)) {
               broadcastCancelled(filename);
               savingFile = "";

               if (queuedFile != null && queuedFile.length() > 0) {
                  load(queuedFile);
                  queuedFile = "";
               }
            }
         } else if ("com.evretec.notification.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            if (filename != null && filename.equals(savingFile)) {
               // The generic error broadcast carries no filename.
               broadcastError();
               savingFile = "";

               if (queuedFile != null && queuedFile.length() > 0) {
                  // Load any last minute queued up cache.
                  load(queuedFile);
                  queuedFile = "";
               }
            }
         }
      }
   }

   /**
    * Replies from AudioCacheLoader. With MERGE_AND_DELETE, a loaded cache under another name
    * absorbs the current map and becomes current; without it, only a load of currentFile is
    * applied, through switchCache.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.evretec.notification.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
               return;
            }

            if (intent.getBooleanExtra("com.evretec.notification.sounds.extra.MERGE_AND_DELETE", false)) {
               boolean changed = false;

               if (!filename.equals(currentFile)) {
                  // The loaded map is looked up in the registry by its filename; when none is
                  // registered, nothing changes and no LOADED is broadcast.
                  AudioCacheMap outsideCache = getCache(filename);

                  if (outsideCache != null) {
                     outsideCache.evictionListener = evictionListener;

                     // Assure cache holds a reference to this Service's status listener.
                     outsideCache.statusListener = statusListener;

                     // After this step the loaded map holds both contents and is re-registered
                     // under currentFile, so later saves write it under the current name.
                     if (outsideCache != cache && cache != null) {
                        // Merge the downloaded files of the current cache.
                        outsideCache.mergeFrom(cache);
                     }

                     cache = outsideCache;
                     registerCache(currentFile, cache);

                     // Delete the stored file of the merged cache.
                     File file = getFileStreamPath(filename);
                     String fileToDelete = file.getAbsolutePath();

                     if (file.exists()) {
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteListener() {
                           @Override
                           public void onDeleted(boolean deleted) {
                              // Nothing to do after deleting.
                           }
                        });

                        fileDeleter.execute(fileToDelete);
                     }

                     // Marks the merged name as not found and drops it from the registry, so
                     // wasNotFound reports it and getCache no longer returns it.
                     markNotFound(AudioCacheService.this, filename);
                     changed = true;

                     if (cacheRegistry != null) {
                        cacheRegistry.remove(filename);
                     }
                  }
               }

               if (changed) {
                  // Stamping makes the merged map count as changed for the next saveIfChanged;
                  // LOADED is broadcast with the merged file's name.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
               }
            } else if (filename.equals(currentFile)) {
               // Switch to the loaded cache of the current file.
               switchCache(filename, true);

               // switchCache has adopted the registered map for currentFile, calling mergeFrom
               // with the previous map when they differ; loadingFile is cleared after.
               if (filename.equals(queuedFile)) {
                  queuedFile = "";
               }

               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(filename);
               loadingFile = "";
            }
         } else if ("com.evretec.notification.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            // Only the load in flight is reported as cancelled.
            if (filename != null && filename.equals(loadingFile)) {
               broadcastCancelled(filename);
               loadingFile = "";
            }
         } else if ("com.evretec.notification.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            // For merge-and-delete loads a missing file only records the flag; loadingFile is left
            // as is and no error is broadcast.
            if (intent.getBooleanExtra("com.evretec.notification.sounds.extra.MERGE_AND_DELETE", false)) {
               markNotFound(AudioCacheService.this, filename);
               return;
            }

            if (filename != null && filename.equals(loadingFile)) {
               broadcastError();
               loadingFile = "";
            }
         } else if ("com.evretec.notification.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.FILENAME");

            // Merge-and-delete errors are dropped without a broadcast.
            if (intent.getBooleanExtra("com.evretec.notification.sounds.extra.MERGE_AND_DELETE", false)) {
               return;
            }

            if (filename != null && filename.equals(loadingFile)) {
               broadcastError();
               loadingFile = "";
            }
         }
      }
   }

   /**
    * Handles FileDownloader replies. A reply belongs here when its AUDIO_CACHE_FILENAME equals
    * currentFile, or when the current map already stores its URI. Each action ends in a return
    * except DOWNLOADING, which falls through the later checks without matching them.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         final String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.AUDIO_CACHE_FILENAME");
         boolean filenameMatches = (filename != null && filename.equals(currentFile));

         if ("com.evretec.notification.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");

            // Only handle files of the current cache or stored in it.
            if (fromUri == null || fromUri.length() <= 0) return;
            // Replies for another cache file whose URI the current map does not store are left
            // alone. Accepted ones are marked DOWNLOADING and added to the pending set, so a
            // repeat request returns early; the counter is not changed here.
            if (!filenameMatches && !cache.isStored(fromUri)) return;
            final String toPath = intent.getStringExtra("com.evretec.notification.sounds.extra.TO_PATH");

            // Mark the file as downloading.
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

            // Track it as a pending download.
            addPendingDownload(fromUri);

            // Notification that this file is downloading.
            broadcaster.sendBroadcast(new Intent()
               .setAction("com.evretec.notification.sounds.AudioCache.broadcast.DOWNLOADING")
               .addCategory(Intent.CATEGORY_DEFAULT)
               .putExtra("com.evretec.notification.sounds.extra.FROM_URI", fromUri)
               .putExtra("com.evretec.notification.sounds.extra.TO_PATH", toPath));
         }

         if ("com.evretec.notification.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");

            // Do nothing if there is no file in the intent.
            if (fromUri == null || fromUri.length() <= 0) return;

            // The flag is set true and the state DOWNLOADED on the current map before autoplay and
            // broadcasting.
            if (filenameMatches || cache.isStored(fromUri)) {
               String toPath = intent.getStringExtra("com.evretec.notification.sounds.extra.TO_PATH");

               // Mark the file as downloaded.
               cache.setFlag(fromUri, true);
               cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

               boolean autoplay = intent.getBooleanExtra("com.evretec.notification.sounds.extra.AUTOPLAY", false);

               // The autoplay pending intent is fired as soon as the file is marked downloaded; a
               // cancelled one is skipped.
               if (autoplay) {
                  PendingIntent playPending = intent.getParcelableExtra("com.evretec.notification.sounds.extra.AUTOPLAY_INTENT");

                  if (playPending != null) {
                     try {
                        playPending.send();
                     } catch(PendingIntent.CanceledException canceledException) {
                        // Pass.
                     }
                  }
               }

               // Only downloads tracked by this service count toward the foreground notification.
               boolean pending = (filenameMatches || isPendingDownload(fromUri));

               // The pending check is done just before, because after this removal
               // isPendingDownload would return false.
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               broadcastDownloaded(fromUri, toPath);

               // Only tracked downloads decrement activeDownloads; at zero the map is saved if
               // changed, then the foreground ends and the notification is removed.
               if (pending) {
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }

            // Downloads tagged with another cache file are forwarded to AudioCacheUpdater with all
            // original extras plus the filename, KEY and PATH. This also runs when the current map
            // stores the URI, so such a reply is handled in both places; AudioCacheUpdaterReceiver
            // takes broadcasts with the updater's actions.
            if (!filenameMatches) {
               String path = intent.getStringExtra("com.evretec.notification.sounds.extra.TO_PATH");
               // Forwarding needs a cache filename, URI and path; any empty one skips it.
               if (filename == null || filename.length() <= 0 || fromUri == null ||
                  fromUri.length() <= 0 || path == null || path.length() <= 0) {
                  return;
               }

               Intent updaterIntent = new Intent("com.evretec.notification.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

               if (intent != null) {
                  updaterIntent.putExtras(intent.getExtras());
               }

               updaterIntent.putExtra("com.evretec.notification.sounds.extra.AUDIO_CACHE_FILENAME", filename);
               updaterIntent.putExtra("com.evretec.notification.sounds.extra.KEY", fromUri);
               updaterIntent.putExtra("com.evretec.notification.sounds.extra.PATH", path);

               // Update the remote cache.
               ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }

            return;
         }

         // Progress only updates the notification; no item state changes and nothing is broadcast.
         if ("com.evretec.notification.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");

            // Skip broadcast if there is no file in the intent.
            if (fromUri == null || fromUri.length() <= 0) return;
            if (!filenameMatches && !cache.isStored(fromUri)) return;

            // Show download progress in the notification.
            long progressBytes = intent.getLongExtra("com.evretec.notification.sounds.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.evretec.notification.sounds.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.evretec.notification.sounds.extra.TO_PATH");

            // Strip the filename from the toPath
            String fileName = toPath != null ? getFileNameFromPath(toPath) : "";

            // The shared builder gets the file name and a determinate bar of progressBytes out of
            // totalBytes; both arrive as longs and are cast to int.
            Notification progress = getNotificationBuilder()
               .setContentText(fileName)
               .setProgress((int)totalBytes, (int)progressBytes, false)
               .build();

            // Posting under the foreground notification's id replaces that notification in place.
            notificationManager.notify(R.id.audio_download_notification, progress);
            return;
         }

         // A cancel marks the item CANCELLED; the pending set and counter change only for tracked
         // downloads.
         if ("com.evretec.notification.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");

            // Do nothing if there is no file in the intent.
            if (fromUri == null || fromUri.length() <= 0) return;

            if (!filenameMatches && !cache.isStored(fromUri)) return;

            // Mark the file as cancelled.
            cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

            boolean pending = (filenameMatches || isPendingDownload(fromUri));

            if (pending) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               // Decrement active downloads and leave the foreground when finished.
               activeDownloads--;
               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

            return;
         }

         // Download errors set ERROR and broadcast the downloader's message with the URI, or the
         // generic error when there is none, then settle the counter like a cancel.
         if ("com.evretec.notification.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.FROM_URI");

            // Do nothing if there is no file in the intent.
            if (fromUri == null || fromUri.length() <= 0) return;

            if (!filenameMatches && !cache.isStored(fromUri)) return;

            // Mark the file as downloading error.
            cache.setState(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.evretec.notification.sounds.extra.ERROR_MESSAGE");

            if (errorMessage != null && errorMessage.length() > 0) {
               broadcaster.sendBroadcast(new Intent()
                  .setAction("com.evretec.notification.sounds.AudioCache.broadcast.ERROR")
                  .addCategory(Intent.CATEGORY_DEFAULT)
                  .putExtra("com.evretec.notification.sounds.extra.ERROR_MESSAGE", errorMessage)
                  .putExtra("com.evretec.notification.sounds.extra.FILE", fromUri));
            } else {
               // Notify the client that an error occurred.
               broadcastError();
            }

            boolean pending = (filenameMatches || isPendingDownload(fromUri));

            if (pending) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               // Decrement active downloads and leave the foreground when finished.
               activeDownloads--;

               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

            return;
         }
      }
   }

   /**
    * Replies from AudioCacheUpdater, keyed by the KEY extra. SAVED settles the download like a
    * finished one, with autoplay and a DOWNLOADED broadcast; CANCELLED and ERROR only clean up
    * URIs still pending and broadcast nothing.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.evretec.notification.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.KEY");

            // Do nothing if there is no file in the intent.
            if (fromUri == null || fromUri.length() <= 0) return;

            String path = intent.getStringExtra("com.evretec.notification.sounds.extra.PATH");
            boolean autoplay = intent.getBooleanExtra("com.evretec.notification.sounds.extra.AUTOPLAY", false);

            if (autoplay) {
               PendingIntent playPending = intent.getParcelableExtra("com.evretec.notification.sounds.extra.AUTOPLAY_INTENT");

               if (playPending != null) {
                  try {
                     playPending.send();
                  } catch (PendingIntent.CanceledException canceledException) {
                     // Pass.
                  }
               }
            }

            // Read before the removal below, which would make it false.
            boolean pending = isPendingDownload(fromUri);

            if (pendingDownloads != null) {
               pendingDownloads.remove(fromUri);

               if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
               }
            }

            broadcastDownloaded(fromUri, path);

            // Only a URI still pending decrements activeDownloads, so a download already settled
            // by FileDownloaderReceiver is not counted twice.
            if (pending) {
               activeDownloads--;

               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         } else if ("com.evretec.notification.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.KEY");

            // Do nothing if there is no file in the intent or it is not a pending download.
            if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               activeDownloads--;

               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         } else if ("com.evretec.notification.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.evretec.notification.sounds.extra.KEY");

            // Do nothing if there is no file in the intent.
            if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               activeDownloads--;

               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }
      }
   }
}
