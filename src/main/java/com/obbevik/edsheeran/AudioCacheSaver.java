/*
 * Writes the AudioCacheMap registered under the requested file name to disk while running in the
 * foreground. It broadcasts CANCELLED when no map is registered, SAVED on success, and ERROR on an
 * IO or JSON failure.
 */
package com.obbevik.edsheeran;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

public class AudioCacheSaver extends AudioCacheWorker {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_saver_notification);
    String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
    if (cacheMap == null) {
      broadcast("com.obbevik.edsheeran.AudioCacheSaver.broadcast.CANCELLED", intent);
    } else {
      try {
        cacheMap.save(this, fileName);
        broadcast("com.obbevik.edsheeran.AudioCacheSaver.broadcast.SAVED", intent);
      } catch (IOException | JSONException e) {
        broadcast("com.obbevik.edsheeran.AudioCacheSaver.broadcast.ERROR", intent);
      }
    }
    // Reached on every path, so the foreground notification is always removed.
    stopForeground(true);
  }
}
