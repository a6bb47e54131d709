/*
 * Marks one key as downloaded in the named cache file, using the registered map if one exists, or
 * else loading the file into a fresh map. It then stores the path, sets keepOffline and DOWNLOADED
 * status, and saves. The service stays in the foreground for the whole update and broadcasts SAVED
 * or ERROR.
 */
package com.obbevik.edsheeran;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

public class AudioCacheUpdater extends AudioCacheWorker {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_updater_notification);
    String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.obbevik.edsheeran.extra.KEY");
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
    try {
      if (cacheMap == null) {
        cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        // A missing file is not an error here: the map starts empty and the save creates the file.
        if (getFileStreamPath(fileName).exists()) {
          cacheMap.load(this, fileName);
        }
      }
      cacheMap.setFilePath(key, intent.getStringExtra("com.obbevik.edsheeran.extra.PATH"));
      cacheMap.setCached(key, true);
      cacheMap.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
      cacheMap.save(this, fileName);
      broadcast("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.SAVED", intent);
    } catch (IOException | JSONException e) {
      broadcast("com.obbevik.edsheeran.AudioCacheUpdater.broadcast.ERROR", intent);
    }
    stopForeground(true);
  }
}
