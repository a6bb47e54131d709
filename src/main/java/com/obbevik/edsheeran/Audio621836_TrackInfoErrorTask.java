/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.obbevik.edsheeran;

import android.widget.Toast;

final class Audio621836_TrackInfoErrorTask implements Runnable {

  private final Audio621836 parent;

  Audio621836_TrackInfoErrorTask(Audio621836 parent) {
    this.parent = parent;
  }

  @Override
  public final void run() {
    parent.removeDialog(3);
    Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
