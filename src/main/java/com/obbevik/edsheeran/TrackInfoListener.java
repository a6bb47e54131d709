/*
 * Receives the outcome of a track-info lookup; TrackInfoTask passes null when nothing could be
 * read.
 */
package com.obbevik.edsheeran;

public interface TrackInfoListener {
  void onTrackInfo(TrackInfo info);
}
