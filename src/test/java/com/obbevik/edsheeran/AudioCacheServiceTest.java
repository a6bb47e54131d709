/*
 * Exercises AudioCacheService and AudioCacheMap against a local HTTP server: downloads, queued
 * cancels, deletes, refused responses, saving and merging cache files across service instances,
 * and the map's size limit. Each service comes from service(), whose controller is kept both for
 * teardown and for start(), which delivers actions as start commands. Broadcasts under the
 * AudioCache prefix are recorded so their order can be checked. host.run lets queued work finish
 * before each assertion.
 */
package com.obbevik.edsheeran;

import static com.obbevik.edsheeran.CacheItem.CacheItemStatus.CANCELLED;
import static com.obbevik.edsheeran.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.obbevik.edsheeran.CacheItem.CacheItemStatus.ERROR;
import static com.obbevik.edsheeran.CacheItem.CacheItemStatus.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String X = "com.obbevik.edsheeran.";
  /**
   * Served for every path, so a finished download must hold exactly these bytes.
   */
  private static final byte[] BODY = "not really audio".getBytes();

  private final Application app = RuntimeEnvironment.getApplication();
  private Host host;
  private List<Intent> received;
  private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
  private ServiceController<AudioCacheService> controller;
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // Port 0 lets the system pick a free port, which is read back into base below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Paths ending in .html are answered as text/html and paths containing "missing" with 404;
      // refusedDownloadsEndInErrorWithoutFile relies on both.
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
      exchange.getResponseBody().write(BODY);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    received = Host.record(app, X + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
  }

  @After
  public void tearDown() {
    // Every service built by service() is destroyed, not only the one held in controller.
    for (ServiceController<AudioCacheService> c : controllers) {
      c.destroy();
    }
    server.stop(0);
  }

  /**
   * Each call replaces controller, so start() always talks to the most recently built service; the
   * returned instance is the one reached through its binder.
   */
  private AudioCacheService service() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    controllers.add(controller);
    return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).service.get();
  }

  /**
   * Sends AudioCache.action.<action> with one string extra named extra.<extra>, e.g.
   * start("DELETE", "FROM_URI", url).
   */
  private void start(String action, String extra, String value) {
    controller.withIntent(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value))
        .startCommand(0, 1);
  }

  /**
   * Without an active network, a download of an uncached URL is expected to return false.
   */
  private void networkDown() {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  @Test
  public void downloadKeepsFileOnceAndNeedsNetwork() throws Exception {
    AudioCacheService cache = service();
    String url = base + "song.mp3";
    PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    // AUTOPLAY with a PendingIntent means the finished download should start AudioService, seen
    // below as the first entry of host.others.
    controller.withIntent(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url)
        .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
    host.run();
    CacheItem item = cache.getCacheItem(url);
    assertEquals(DOWNLOADED, item.status);
    assertTrue(item.keepOffline);
    assertArrayEquals(BODY, Files.readAllBytes(new File(item.filePath).toPath()));
    assertEquals(AudioService.class.getName(), host.others.get(0).getComponent().getClassName());

    // A second request for the kept URL still returns true but only broadcasts ALREADY_IN_CACHE.
    assertTrue(cache.download(url, false, false, null));
    host.run();
    networkDown();
    // The refused request starts no service and broadcasts nothing, so the received list holds
    // just the two earlier names.
    assertFalse(cache.download(base + "other.mp3", false, false, null));
    assertNull(shadowOf(app).peekNextStartedService());
    assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), Host.names(received));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void cancelledQueuedDownloadEndsCancelled() throws Exception {
    AudioCacheService cache = service();
    String url = base + "queued.mp3";
    assertTrue(cache.download(url, false, false, null));
    // Cancelling before host.run means the queued download never writes its file.
    cache.cancelDownload(url);
    host.run();
    assertEquals(CANCELLED, cache.getCacheItem(url).status);
    assertFalse(new File(cache.getFilePath(url)).exists());
  }

  @Test
  public void deleteRemovesCachedFile() throws Exception {
    AudioCacheService cache = service();
    String url = base + "song.mp3";
    cache.download(url, false, false, null);
    host.run();
    String path = cache.getFilePath(url);
    start("DELETE", "FROM_URI", url);
    host.run();
    assertFalse(new File(path).exists());
    assertFalse(cache.isCachedFile(url));
    assertEquals(List.of("DOWNLOADED", "DELETED"), Host.names(received));
  }

  @Test
  public void savedCacheLoadsInNewInstanceAndMergesOnce() throws Exception {
    AudioCacheService first = service();
    // u2 goes into other.dat and u1 into main.dat; only main.dat is named in a SAVE_CACHE command.
    first.openCache("other.dat");
    first.setItemSizeAndStatus("u2", 2, QUEUED);
    first.openCache("main.dat");
    first.setItemSizeAndStatus("u1", 1, QUEUED);
    start("SAVE_CACHE", "FILENAME", "main.dat");
    host.run();
    controller.destroy();
    host.run();
    // Both names are registered with null before the second service is built; the checks that
    // follow then concern what that service loads and merges.
    AudioCacheService.registerCacheMap("main.dat", null);
    AudioCacheService.registerCacheMap("other.dat", null);

    AudioCacheService second = service();
    start("LOAD_CACHE", "FILENAME", "main.dat");
    host.run();
    second.openCache("main.dat");
    assertEquals(1, second.getCacheItem("u1").size);
    // Merging other.dat brings in u2, keeps u1 as loaded, and deletes other.dat afterwards.
    second.mergeCache("other.dat");
    host.run();
    assertEquals(QUEUED, second.getCacheItem("u2").status);
    assertEquals(QUEUED, second.getCacheItem("u1").status);
    assertFalse(app.getFileStreamPath("other.dat").exists());
    // A file that does not exist merges without effect, twice in a row, and starts no service.
    second.mergeCache("gone.dat");
    host.run();
    second.mergeCache("gone.dat");
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
    AudioCacheService cache = service();
    String url = base + "song.mp3";
    // The download is queued while left.dat is open and runs after the switch to right.dat, yet
    // its result is written into left.dat on disk and not into the open map.
    cache.openCache("left.dat");
    assertTrue(cache.download(url, false, false, null));
    cache.openCache("right.dat");
    host.run();
    AudioCacheMap left = new AudioCacheMap(10, null);
    left.load(app, "left.dat");
    assertEquals(DOWNLOADED, left.getItemStatus(url));
    assertTrue(left.isCached(url));
    assertArrayEquals(BODY, Files.readAllBytes(new File(left.getFilePath(url)).toPath()));
    assertFalse(cache.hasItem(url));
    assertTrue(Host.names(received).contains("DOWNLOADED"));
  }

  @Test
  public void refusedDownloadsEndInErrorWithoutFile() throws Exception {
    AudioCacheService cache = service();
    // missing.mp3 gets a 404 and page.html an HTML content type; both must end in ERROR with no
    // file left.
    for (String name : new String[] {"missing.mp3", "page.html"}) {
      String url = base + name;
      cache.download(url, false, false, null);
      host.run();
      assertEquals(ERROR, cache.getCacheItem(url).status);
      assertFalse(new File(cache.getFilePath(url)).exists());
    }
    assertEquals(List.of("ERROR", "ERROR"), Host.names(received));
  }

  @Test
  public void mapDropsOldestWithItsFileAndReportsOnlyChanges() throws Exception {
    List<String> events = new ArrayList<>();
    // Capacity 2: when c is added, a, the oldest, is evicted, its file deleted and the delete
    // listener told with success true.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add("deleted " + key + " " + success));
    map.statusListener = (key, status) -> events.add(key + " " + status);
    File file = File.createTempFile("cached", ".mp3");
    map.setFilePath("a", file.getPath());
    map.setItemStatus("a", QUEUED);
    // The repeated QUEUED for a is not reported, which is why events holds a single "a QUEUED".
    map.setItemStatus("a", QUEUED);
    map.setItemStatus("b", QUEUED);
    map.setItemStatus("c", QUEUED);
    assertFalse(map.hasItem("a"));
    assertFalse(file.exists());
    assertEquals(List.of("a QUEUED", "b QUEUED", "deleted a true", "c QUEUED"), events);

    AudioCacheMap newer = new AudioCacheMap(2, null);
    // The merged-in map's DOWNLOADED for b replaces the QUEUED already held.
    newer.setItemStatus("b", DOWNLOADED);
    map.merge(newer);
    assertEquals(DOWNLOADED, map.getItemStatus("b"));
  }
}
