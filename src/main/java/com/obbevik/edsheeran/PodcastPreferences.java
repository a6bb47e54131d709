/*
 * Reads the player type from default shared preferences, falling back to STREAM; any stored string
 * must match an enum name.
 */
package com.obbevik.edsheeran;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

  private static final String PLAYER_TYPE = "player_type";

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
