/*
 * Reads track metadata from an asset's byte range with MediaMetadataRetriever in doInBackground,
 * then passes the result, or null on failure, to the listener in onPostExecute.
 */
package com.obbevik.edsheeran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

  private final TrackInfoListener listener;

  public AssetInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor fd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // Both paths release the retriever and close the descriptor, so callers must not reuse the
      // descriptor.
      TrackInfo.release(retriever);
      try {
        fd.close();
      } catch (IOException e) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
