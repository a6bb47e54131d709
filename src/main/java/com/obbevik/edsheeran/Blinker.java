package com.obbevik.edsheeran;

import android.os.Handler;
import android.os.Looper;

public class Blinker implements Runnable {

  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable action;

  public Blinker(Runnable action) {
    this.action = action;
  }

  public void start() {
    handler.removeCallbacks(this);
    handler.postDelayed(this, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(this);
  }

  @Override
  public void run() {
    action.run();
    handler.postDelayed(this, INTERVAL_MILLIS);
  }
}
