/*
 * Downloads a URL to a file as a queued IntentService job. It broadcasts DOWNLOADING, throttled
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. Cancellations are
 * stored by source URL and timestamp in a static map that onStartCommand fills at once, so queued
 * and running jobs see them before their turn or between chunks.
 */
package com.obbevik.edsheeran;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends AudioCacheWorker {

  /**
   * Maps a source URL to its latest cancel timestamp; entries are only added or replaced, never
   * removed.
   */
  private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ("com.obbevik.edsheeran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // Recorded here, ahead of the queue, so a cancel reaches a job that is already running; the
      // cancel intent itself is then queued and ignored.
      cancelTimes.put(intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI"),
          intent.getLongExtra("com.obbevik.edsheeran.extra.TIMESTAMP", 0));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private static boolean isCancelled(Intent intent) {
    Long cancelTime = cancelTimes.get(intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI"));
    // A cancel covers requests stamped at or before it: a cancel at 200 stops jobs stamped 150 or
    // 200, but not a later one stamped 250.
    return cancelTime != null && cancelTime >= intent.getLongExtra("com.obbevik.edsheeran.extra.TIMESTAMP", 0);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ("com.obbevik.edsheeran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    if (isCancelled(intent)) {
      broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.CANCELLED", intent);
      return;
    }
    File file = new File(intent.getStringExtra("com.obbevik.edsheeran.extra.TO_PATH"));
    // Without OVERWRITE, an existing file counts as already downloaded and no request is made.
    if (!intent.getBooleanExtra("com.obbevik.edsheeran.extra.OVERWRITE", false) && file.exists()) {
      broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADED", intent);
      return;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra("com.obbevik.edsheeran.extra.FROM_URI")).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra("com.obbevik.edsheeran.extra.ACCEPT_HEADER"));
      int code = connection.getResponseCode();
      // Any 2xx code passes: 200 and 206 continue, while 304 or 404 becomes an IOException.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String contentType = connection.getContentType();
      if (contentType != null && intent.getStringArrayListExtra("com.obbevik.edsheeran.extra.UNACCEPTABLE_MIME_TYPES")
          .contains(contentType.split(";")[0].trim())) {
        throw new IOException("Unacceptable content type " + contentType);
      }
      broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADING", intent);
      // An unknown length of -1 is reported as 0 total bytes.
      long totalBytes = Math.max(connection.getContentLength(), 0);
      long progressBytes = 0;
      long progressTime = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
          if (isCancelled(intent)) {
            break;
          }
          out.write(buffer, 0, read);
          progressBytes += read;
          long now = System.currentTimeMillis();
          // progressTime starts at 0, so the first chunk always reports; after that, reports come
          // at most every 500 ms.
          if (now - progressTime >= 500) {
            progressTime = now;
            broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.PROGRESS", new Intent(intent)
                .putExtra("com.obbevik.edsheeran.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.obbevik.edsheeran.extra.TOTAL_BYTES", totalBytes));
          }
        }
      } finally {
        in.close();
        out.close();
      }
      if (isCancelled(intent)) {
        // A cancel leaves a partial file, which is deleted before CANCELLED is sent.
        file.delete();
        broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.CANCELLED", intent);
      } else {
        broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.DOWNLOADED", intent);
      }
    } catch (IOException e) {
      // Any failure, including a rejected status or content type, removes the possibly partial
      // file; the message carries the exception text.
      file.delete();
      broadcast("com.obbevik.edsheeran.FileDownloader.broadcast.ERROR", new Intent(intent)
          .putExtra("com.obbevik.edsheeran.extra.ERROR_MESSAGE", e.toString()));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
