/*
 * Receives a key and its new status from AudioCacheMap.setItemStatus whenever that status actually
 * changes.
 */
package com.obbevik.edsheeran;

public interface AudioCacheStatusListener {
  void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
