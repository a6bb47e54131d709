/*
 * Runs on the IntentService worker thread: copies one audio item from the assets or a URL into the
 * public ringtone, notification or alarm folder, registers the copy in the media store, and makes
 * it the system default for that type. The outcome goes out as one local broadcast, either
 * BROADCAST_RINGTONE_SET or BROADCAST_ERROR carrying the exception text in EXTRA_ERROR_MESSAGE.
 */
package com.obbevik.edsheeran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SetRingtoneService extends IntentService {

  static final String EXTRA_AUDIO_ITEM = "com.obbevik.edsheeran.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.obbevik.edsheeran.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.obbevik.edsheeran.SetRingtoneService.RINGTONE_TYPE";
  static final String EXTRA_ERROR_MESSAGE = "com.obbevik.edsheeran.SetRingtoneService.ERROR_MESSAGE";
  static final String BROADCAST_RINGTONE_SET = "com.obbevik.edsheeran.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = "com.obbevik.edsheeran.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing extra or any type other than notification or alarm uses the ringtone folder and
    // flag.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

    String directory = Environment.DIRECTORY_RINGTONES;
    String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    }
    else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
      column = MediaStore.Audio.AudioColumns.IS_ALARM;
    }

    Intent broadcastIntent;
    try {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      // The name is the last path segment of the item's uri, so an earlier copy with the same name
      // is overwritten.
      File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
      // Asset items open under the folder extra when one is given; other items are streamed from
      // their URL.
      copy(item.isAsset()
              ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
              : new URL(item.uri).openStream(), file);

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
      values.put(column, true);
      Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      // Removing any row already recorded for this path keeps the insert from listing the same
      // file twice.
      getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
      Uri uri = getContentResolver().insert(contentUri, values);
      if (uri == null) {
        throw new IOException("Could not add " + file + " to the media store");
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
    } catch (IOException | RuntimeException e) {
      broadcastIntent = new Intent(BROADCAST_ERROR);
      broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
    }
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }

  /**
   * Copies in 8 KB chunks, closing the output and then the input even when a read or write fails.
   */
  private static void copy(InputStream in, File file) throws IOException {
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
