/*
 * Reads the artist, album and year tags from a MediaMetadataRetriever whose data source is already
 * set, and releases the retriever while ignoring an IOException from release. read gives null, not
 * an empty holder, when all three tags are missing.
 */
package com.obbevik.edsheeran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class TrackInfo {

  public final String artist;
  public final String album;
  public final String year;

  private TrackInfo(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  static TrackInfo read(MediaMetadataRetriever retriever) {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // A single present tag is enough to build a holder; the other fields then stay null.
    if (artist == null && album == null && year == null) {
      return null;
    }
    return new TrackInfo(artist, album, year);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
    }
  }
}
