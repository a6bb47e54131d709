/*
 * Holds cache records keyed by string in insertion order, bounded by a capacity. Each insert past
 * the capacity drops the oldest record, deletes its file and tells deleteListener. Reads of
 * unknown keys return a detached empty record, while setters create the record on demand, and
 * statusListener hears real status changes. load and save convert the whole map to and from a JSON
 * array in a private app file, field by field.
 */
package com.obbevik.edsheeran;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap {

  public interface AudioCacheDeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  /**
   * With capacity 0, every insert immediately evicts the record it just added, so setters on EMPTY
   * leave it empty.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public AudioCacheDeleteListener deleteListener;
  public AudioCacheStatusListener statusListener;

  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int capacity, AudioCacheDeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    items = new LinkedHashMap<String, CacheItem>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
          return false;
        }
        File file = new File(eldest.getValue().filePath);
        if (file.exists()) {
          boolean success = file.delete();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
          }
        }
        return true;
      }
    };
  }

  /**
   * Get-or-create; the put here is what can trigger an eviction.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // The empty record is a new object that is not stored in the map, so changing it does not
    // affect the cache.
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheItemStatus getItemStatus(String key) {
    return getItem(key).status;
  }

  public synchronized boolean isCached(String key) {
    return getItem(key).keepOffline;
  }

  public synchronized String getFilePath(String key) {
    return getItem(key).filePath;
  }

  public synchronized String getCachedFileName(String key) {
    return new File(getFilePath(key)).getName();
  }

  public synchronized void setFilePath(String key, String path) {
    item(key).filePath = path;
  }

  public synchronized void setCached(String key, boolean cached) {
    item(key).keepOffline = cached;
  }

  public synchronized void setItemSize(String key, int size) {
    item(key).size = size;
  }

  public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
    setItemSize(key, size);
    setItemStatus(key, status);
  }

  public synchronized void setItemStatus(String key, CacheItem.CacheItemStatus status) {
    CacheItem item = item(key);
    // Setting the same status again neither writes nor notifies.
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  }

  public synchronized void merge(AudioCacheMap other) {
    // Records from other replace those with the same key, and the same objects are now shared by
    // both maps; each insert can evict.
    items.putAll(other.items);
  }

  public String getCacheDir() {
    // Depends on App.context, so App.onCreate must have run first.
    return new File(App.context.getFilesDir(), "audio").getPath();
  }

  public String createFilePath(String url) {
    // A random UUID prefix keeps names distinct; a URL whose last segment is song.mp3 becomes
    // files/audio/<uuid>_song.mp3.
    return new File(getCacheDir(), UUID.randomUUID() + "_" + Uri.parse(url).getLastPathSegment()).getPath();
  }

  public synchronized void load(Context context, String fileName) throws IOException, JSONException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    InputStream in = context.openFileInput(fileName);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0) {
        data.write(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    // Records in the file are merged into existing ones, and keys absent from the file keep their
    // current values. A status name that matches no CacheItemStatus makes valueOf throw
    // IllegalArgumentException.
    JSONArray array = new JSONArray(data.toString("UTF-8"));
    for (int i = 0; i < array.length(); i++) {
      JSONObject json = array.getJSONObject(i);
      CacheItem item = item(json.getString("key"));
      item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
      item.keepOffline = json.getBoolean("keepOffline");
      item.filePath = json.getString("filePath");
      item.size = json.getInt("size");
    }
  }

  public synchronized void save(Context context, String fileName) throws IOException, JSONException {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      array.put(new JSONObject()
          .put("key", entry.getKey())
          .put("status", item.status.name())
          .put("keepOffline", item.keepOffline)
          .put("filePath", item.filePath)
          .put("size", item.size));
    }
    // MODE_PRIVATE replaces any earlier file; the field names written here are the ones load
    // reads.
    OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    try {
      out.write(array.toString().getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }
}
