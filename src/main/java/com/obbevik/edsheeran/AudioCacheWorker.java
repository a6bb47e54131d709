/*
 * Base for the cache IntentServices, which handle requests one at a time. broadcast echoes a
 * request's extras under a new action through LocalBroadcastManager. startForeground shows a
 * download-icon notification on the audio_cache channel.
 */
package com.obbevik.edsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

abstract class AudioCacheWorker extends IntentService {

  AudioCacheWorker(String name) {
    super(name);
  }

  final void broadcast(String action, Intent intent) {
    Intent i = new Intent(action);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying every extra lets receivers match the reply to their own request, for example by key
    // or file name.
    i.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }

  final void startForeground(int id) {
    startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build());
  }
}
