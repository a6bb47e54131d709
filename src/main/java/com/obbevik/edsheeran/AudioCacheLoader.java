/*
 * Handles a queued request by loading the named cache file into a new AudioCacheMap sized by
 * AudioCacheService.getCacheSize. The map is registered under that file name only if loading
 * succeeds. LOADED, FILE_NOT_FOUND or ERROR is broadcast with the request's extras.
 */
package com.obbevik.edsheeran;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends AudioCacheWorker {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.obbevik.edsheeran.extra.FILENAME");
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
    try {
      cacheMap.load(this, fileName);
      AudioCacheService.registerCacheMap(fileName, cacheMap);
      broadcast("com.obbevik.edsheeran.AudioCacheLoader.broadcast.LOADED", intent);
    } catch (FileNotFoundException e) {
      broadcast("com.obbevik.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
    } catch (IOException | JSONException e) {
      broadcast("com.obbevik.edsheeran.AudioCacheLoader.broadcast.ERROR", intent);
    }
  }
}
