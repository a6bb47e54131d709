/*
 * Checks two AsyncTasks that read track tags and a Callbacks task that reads a stream server's
 * status page, each handing its result to a listener on the main thread. Tags come from
 * ShadowMediaMetadataRetriever entries, and the status page comes from a local HTTP server whose
 * body and status code the test changes between runs.
 */
package com.obbevik.edsheeran;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

  /**
   * Each listener call in order: a joined tag string, a TrackResult, an error string, or null.
   */
  private final List<Object> calls = new ArrayList<>();

  private static void tag(DataSource source, String artist, String album, String year) {
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
  }

  /**
   * get() waits for the background work, and idling the main looper then runs onPostExecute, where
   * the listener is called.
   */
  private void finish(AsyncTask<?, ?, ?> task) throws Exception {
    task.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tagTasksHandTagsOrNullOnMainThread() throws Exception {
    TrackInfoListener listener = new TrackInfoListener() {
      @Override
      public void onTrackInfo(TrackInfo info) {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        calls.add(info == null ? null : info.artist + "|" + info.album + "|" + info.year);
      }
    };
    tag(DataSource.toDataSource("/sdcard/Music/a.mp3"), "Ed", "Divide", "2017");
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
    tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Asset", "Shipped", "2020");

    // The expected first entry shows the file URI reaching the tags registered under its plain
    // path, while the untagged HTTP URI yields null info.
    finish(new TrackInfoTask(listener).execute("file:///sdcard/Music/a.mp3"));
    finish(new TrackInfoTask(listener).execute("http://example.com/untagged.mp3"));
    finish(new AssetInfoTask(listener).execute(fd));

    assertEquals(Arrays.<Object>asList("Ed|Divide|2017", null, "Asset|Shipped|2020"), calls);
  }

  @Test
  public void callbacksReadShoutcastStatusPage() throws Exception {
    // One-element arrays let the handler read a body and status that the test swaps later.
    final String[] page = {"<html><body>7,1,12,100,5,128,Artist - Song, Live</body></html>"};
    final int[] code = {200};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
      // A missing User-Agent becomes the string "null", and any request without Mozilla in it gets
      // 403, so the task has to send a browser agent.
      boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).contains("Mozilla");
      exchange.sendResponseHeaders(browser ? code[0] : 403, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // The server serves only /7.html, so the successful result shows that requests for this
      // stream URI go to that page.
      String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
      Callbacks.Listener listener = new Callbacks.Listener() {
        @Override
        public void onResult(TrackResult result) {
          assertSame(Looper.getMainLooper(), Looper.myLooper());
          calls.add(result);
        }

        @Override
        public void onError(String uri, int code) {
          calls.add(uri + " " + code);
        }
      };

      Callbacks cancelled = new Callbacks(listener);
      cancelled.execute(uri);
      // The cancelled task must call neither listener method; only the second task's result is
      // counted.
      cancelled.cancel(true);
      finish(new Callbacks(listener).execute(uri));
      assertEquals(1, calls.size());
      TrackResult result = (TrackResult) calls.remove(0);
      assertEquals("Artist - Song, Live", result.getDescription());
      // The first six comma fields map to these counts in order, and the rest, comma included,
      // becomes the description.
      assertEquals(Arrays.asList(7, 1, 12, 100, 5, 128), Arrays.asList(result.currentListeners,
          result.onlineFlag, result.peakListeners, result.maxListeners, result.totalListeners, result.bitrate));

      page[0] = "<html><body>Stream not found</body></html>";
      finish(new Callbacks(listener).execute(uri));
      code[0] = 500;
      finish(new Callbacks(listener).execute(uri));
      // A page without the numbers gives error -1 and a 500 gives -3, and each error is followed
      // by TrackResult.empty().
      assertEquals(Arrays.<Object>asList(uri + " -1", TrackResult.empty(), uri + " -3", TrackResult.empty()), calls);
    } finally {
      server.stop(0);
    }
  }
}
