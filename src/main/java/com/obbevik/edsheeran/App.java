/*
 * Keeps the application instance in the static context field for code that has no Context of its
 * own.
 */
package com.obbevik.edsheeran;

import android.app.Application;
import android.content.Context;

public class App extends Application {

  static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
  }
}
