/*
 * Answers connectivity and storage questions through the application-wide App.context. Automatic
 * downloads are allowed exactly when a connected network is active, and caching whenever the
 * internal files directory reports usable space.
 */
package com.obbevik.edsheeran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

  public static boolean isAvailable() {
    ConnectivityManager manager = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static boolean isAutoDownloadAllowed() {
    return isAvailable();
  }

  public static boolean isCacheAllowed() {
    return App.context.getFilesDir().getUsableSpace() > 0;
  }
}
