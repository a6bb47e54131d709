/*
 * Checks SetRingtoneService under Robolectric by routing MediaStore calls to an in-memory
 * provider, starting the service with an audio item and a ringtone type, and reading the first
 * broadcast it sends back. For a successful run, the test follows the default ringtone or alarm
 * setting to the inserted row and compares the copied file with the bundled asset. For a missing
 * asset, it checks the error broadcast instead.
 */
package com.obbevik.edsheeran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  /**
   * Keeps inserted rows in a list, so the service's inserts can be read back by id.
   */
  public static class MediaRows extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      // Ids are 1-based list positions: the first insert returns an id of 1, and query maps id 1
      // back to index 0.
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
      MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
      MatrixCursor.RowBuilder builder = cursor.newRow();
      for (String key : row.keySet()) {
        // Values keep their stored types, and MatrixCursor.getString returns their toString, so a
        // Boolean true is read back as "true".
        builder.add(row.get(key));
      }
      return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      // Delete and update change nothing and report zero rows.
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private List<Intent> broadcasts;

  @Before
  public void setUp() {
    // Registered again before each test, so every test starts with an empty provider.
    Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    broadcasts = Host.record(app, "com.obbevik.edsheeran.SetRingtoneService.", "RINGTONE_SET", "ERROR");
  }

  private Intent set(String asset, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra("com.obbevik.edsheeran.SetRingtoneService.AUDIO_ITEM",
        new AudioItem(asset, "Track", "", AudioItem.TrackType.AUDIO));
    intent.putExtra("com.obbevik.edsheeran.SetRingtoneService.AUDIO_FOLDER", "");
    intent.putExtra("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_TYPE", type);
    app.startService(intent);
    // startService only records the intent, so the service is built from that intent and
    // handleIntent runs its work synchronously.
    Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
        .create().handleIntent();
    // Idling the main looper delivers the broadcasts the service sent, so they are recorded before
    // they are read.
    shadowOf(Looper.getMainLooper()).idle();
    // Takes the first recorded broadcast, which fails the test if the service sent none.
    return broadcasts.remove(0);
  }

  @Test
  public void assetTrackBecomesDefaultRingtoneAndAlarm() throws Exception {
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM};
    // Pass 0 sets track1.wav as the ringtone and expects it under Ringtones. Pass 1 sets
    // track2.wav as the alarm and expects it under Alarms.
    for (int i = 0; i < 2; i++) {
      String asset = "track" + (i + 1) + ".wav";
      assertEquals("com.obbevik.edsheeran.SetRingtoneService.RINGTONE_SET", set(asset, types[i]).getAction());

      // The default setting holds the URI of the inserted row, and MediaRows answers that URI with
      // its stored columns.
      Cursor row = app.getContentResolver().query(
          RingtoneManager.getActualDefaultRingtoneUri(app, types[i]), null, null, null, null);
      row.moveToFirst();
      assertEquals("true", row.getString(row.getColumnIndex(flags[i])));
      File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
      row.close();
      assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), asset), file);
      try (InputStream in = app.getAssets().open(asset)) {
        // The copied file must match the asset byte for byte.
        assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
      }
    }
  }

  @Test
  public void missingAssetBroadcastsError() {
    // With an asset that does not exist, the service must send an ERROR broadcast whose message
    // names the asset.
    Intent error = set("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals("com.obbevik.edsheeran.SetRingtoneService.ERROR", error.getAction());
    assertTrue(error.getStringExtra("com.obbevik.edsheeran.SetRingtoneService.ERROR_MESSAGE").contains("missing.wav"));
  }
}
