/*
 * Mutable per-key cache record that starts with status NONE, not kept offline and zero size; empty
 * returns a fresh instance on each call.
 */
package com.obbevik.edsheeran;

public class CacheItem {

  public enum CacheItemStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  public CacheItemStatus status = CacheItemStatus.NONE;
  public boolean keepOffline;
  public String filePath = "";
  public int size;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
