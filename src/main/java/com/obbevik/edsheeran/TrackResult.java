/*
 * Parses one comma-separated listener statistics line into counts, bitrate and an optional
 * trailing description; empty() gives one shared instance with zero counts and an empty
 * description.
 */
package com.obbevik.edsheeran;

public class TrackResult {

  private static final TrackResult EMPTY = new TrackResult();

  public int onlineFlag;
  public int currentListeners;
  public int totalListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private String description = "";

  public String getDescription() {
    return description;
  }

  public static TrackResult empty() {
    return EMPTY;
  }

  static TrackResult parse(String line) {
    // The limit of 7 keeps commas inside the description: "5,1,10,100,4,128,Live song" gives
    // current 5, online flag 1, peak 10, max 100, total 4, bitrate 128 and description "Live
    // song".
    String[] fields = line.split(",", 7);
    if (fields.length < 6) {
      return null;
    }
    TrackResult result = new TrackResult();
    try {
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.onlineFlag = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.totalListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      // A non-numeric value in any of the first six fields rejects the whole line.
      return null;
    }
    if (fields.length == 7) {
      result.description = fields[6];
    }
    return result;
  }
}
