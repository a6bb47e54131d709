/*
 * Theme helpers: getDefault always returns 0, and getName returns the app name for any theme.
 */
package com.obbevik.edsheeran;

import android.content.Context;

public final class AppTheme {

  private AppTheme() {
  }

  public static int getDefault(Context context) {
    return 0;
  }

  public static String getName(Context context, int theme) {
    return context.getString(R.string.app_name);
  }
}
