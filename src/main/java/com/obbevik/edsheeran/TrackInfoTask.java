/*
 * Looks up a track's tags from a URI string and hands the result, or null, to a TrackInfoListener.
 * doInBackground opens the source, reads it through TrackInfo.read and releases the retriever, and
 * onPostExecute forwards what it returned.
 */
package com.obbevik.edsheeran;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

public class TrackInfoTask extends InfoTask<String, TrackInfo> {

  private final TrackInfoListener listener;

  public TrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      Uri uri = Uri.parse(params[0]);
      if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
        retriever.setDataSource(uri.getPath());
      }
      else {
        retriever.setDataSource(params[0], new HashMap<String, String>());
      }
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      // A source the retriever rejects gives null, the same result as a file without tags.
      return null;
    } finally {
      // Runs on every exit, including the returns above, so the retriever is never left open.
      TrackInfo.release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
