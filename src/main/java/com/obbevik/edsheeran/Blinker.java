/*
 * Runs an action every 500 ms on the main thread and tracks whether it has run an odd number of
 * times, so stop can restore the starting state.
 */
package com.obbevik.edsheeran;

import android.os.Handler;
import android.os.Looper;

public class Blinker implements Runnable {

  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable action;
  private boolean toggled;

  public Blinker(Runnable action) {
    this.action = action;
  }

  public void start() {
    handler.removeCallbacks(this);
    handler.postDelayed(this, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(this);
    if (toggled) {
      // An odd number of runs left the action applied, so one more run undoes it; three blinks
      // become four.
      action.run();
      toggled = false;
    }
  }

  @Override
  public void run() {
    action.run();
    toggled = !toggled;
    handler.postDelayed(this, INTERVAL_MILLIS);
  }
}
