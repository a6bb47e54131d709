/*
 * Describes one playable track by URI, text fields and TrackType. It classifies the URI as a
 * bundled asset, a URL or a remote HTTP source, and compares items by URI and title. Being
 * Parcelable, it can be put into intents and bundles.
 */
package com.obbevik.edsheeran;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable {

  public enum TrackType {
    AUDIO, LIVE, PLAYLIST;

    public boolean isLive() {
      return this == LIVE;
    }

    public boolean isPlaylist() {
      return this == PLAYLIST;
    }

    /**
     * Case-insensitive; null or any other name yields AUDIO.
     */
    static TrackType fromName(String name) {
      if ("live".equalsIgnoreCase(name)) {
        return LIVE;
      }
      if ("playlist".equalsIgnoreCase(name)) {
        return PLAYLIST;
      }
      return AUDIO;
    }
  }

  /**
   * A single shared instance returned by empty(); its fields are public, so a write to it is seen
   * by every caller.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    // Any URI without a scheme counts as an asset path, and so does a null URI.
    return !isUrlBased();
  }

  public boolean isUrlBased() {
    return uri != null && Uri.parse(uri).getScheme() != null;
  }

  public boolean isRemote() {
    // Only http and https, in any letter case, count as remote; a file or content URI is URL-based
    // but not remote.
    String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  public boolean isSameAs(AudioItem other) {
    return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same. Otherwise uri and title are compared with TextUtils.equals, so
    // a null field matches only null.
    return a == null ? b == null : a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Reads must follow writeToParcel's order; Java evaluates arguments left to right, so the
      // constructor receives uri, title and description in turn.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.type = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
