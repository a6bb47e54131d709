/*
 * Stand-in for the ad network, which is not part of this build: it loads and shows no ad.
 */
package com.obbevik.edsheeran;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

  private AdHelper() {
  }

  public static void loadInto(Activity activity, LinearLayout layout) {
  }

  public static void refresh() {
  }
}
