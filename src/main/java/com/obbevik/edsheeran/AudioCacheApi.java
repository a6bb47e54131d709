/*
 * Declares cache operations addressed by item key: recording an item's size, status and overwrite
 * flag; starting, cancelling and deleting downloads; and looking up items, cached state, file
 * paths and file names. download takes a URL plus overwrite, auto-play and pending-intent
 * arguments.
 */
package com.obbevik.edsheeran;

import android.app.PendingIntent;

public interface AudioCacheApi {
  void setItemSize(String key, int size);

  void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status);

  void setItemStatus(String key, CacheItem.CacheItemStatus status);

  void setItemOverwrite(String key, boolean overwrite);

  boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

  String getCacheDirectory();

  boolean startDownload(String key);

  void cancelDownload(String key);

  boolean deleteCachedFile(String key);

  CacheItem getCacheItem(String key);

  boolean hasItem(String key);

  boolean isCachedFile(String key);

  String getFilePath(String key);

  String getCachedFileName(String key);
}
