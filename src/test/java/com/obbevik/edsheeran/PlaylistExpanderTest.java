/*
 * Checks that Playlist.PlaylistExpander replaces M3U and PLS entries fetched over HTTP with their
 * tracks, keeps WAV assets as they are, and drops lists it can't fetch. A small local server
 * answers every path under one prefix with a fixed status and body.
 */
package com.obbevik.edsheeran;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

  /**
   * Port 0 lets the system pick a free port; callers read it from getAddress and must stop the
   * server.
   */
  static HttpServer serve(final String path, final int code, final String body) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
      }
    });
    server.start();
    return server;
  }

  private static Playlist expand(Context context, String... files) {
    String[] titles = new String[files.length];
    String[] descriptions = new String[files.length];
    String[] types = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      titles[i] = "title " + i;
      descriptions[i] = "description " + i;
      // Only .wav names count as audio, and every other file is treated as a playlist to fetch.
      types[i] = files[i].endsWith(".wav") ? "audio" : "playlist";
    }
    return new Playlist.PlaylistExpander(context).expand(files, titles, descriptions, types).build();
  }

  private static void assertItem(Playlist playlist, int index, String uri, String title, AudioItem.TrackType type) {
    AudioItem item = playlist.getItem(index);
    assertEquals(uri, item.uri);
    assertEquals(title, item.title);
    assertEquals(type, item.type);
  }

  @Test
  public void servedM3uAndPlsEntriesBecomeTracks() throws IOException {
    HttpServer m3u = serve("/lists/a.m3u", 200,
        "#EXTM3U\n#EXTINF:120,Song A\nsongs/a.mp3\n#EXTINF:-1,Radio\nhttp://radio.test:8000/live\n");
    HttpServer pls = serve("/b.pls", 200,
        "[playlist]\nFile1=/b.mp3\nTitle1=Song B\nLength1=60\nFile2=http://radio.test/x\nLength2=-1\nNumberOfEntries=2\nVersion=2\n");
    String m3uHost = "http://127.0.0.1:" + m3u.getAddress().getPort();
    String plsHost = "http://127.0.0.1:" + pls.getAddress().getPort();
    try {
      Playlist playlist = expand(RuntimeEnvironment.getApplication(),
          m3uHost + "/lists/a.m3u", "track1.wav", plsHost + "/b.pls");

      assertEquals(5, playlist.size());
      // The relative entry songs/a.mp3 resolves against the list's directory, /lists/.
      assertItem(playlist, 0, m3uHost + "/lists/songs/a.mp3", "Song A", AudioItem.TrackType.AUDIO);
      // An EXTINF length of -1 makes the entry LIVE.
      assertItem(playlist, 1, "http://radio.test:8000/live", "Radio", AudioItem.TrackType.LIVE);
      // The asset keeps the title from its own array slot, index 1.
      assertItem(playlist, 2, "track1.wav", "title 1", AudioItem.TrackType.AUDIO);
      // An entry that starts with / resolves against the server root.
      assertItem(playlist, 3, plsHost + "/b.mp3", "Song B", AudioItem.TrackType.AUDIO);
      // A PLS length of -1 also gives LIVE, and with no Title2 the title falls back to the last
      // path segment.
      assertItem(playlist, 4, "http://radio.test/x", "x", AudioItem.TrackType.LIVE);
      // Tracks taken from a list get the description of the array entry that named that list, here
      // index 2.
      assertEquals("description 2", playlist.getItem(4).description);
    } finally {
      m3u.stop(0);
      pls.stop(0);
    }
  }

  @Test
  public void unreadablePlaylistsAddNoTracks() throws IOException {
    // The context / catches /gone.m3u and answers it with 404.
    HttpServer missing = serve("/", 404, "no");
    String missingUrl = "http://127.0.0.1:" + missing.getAddress().getPort() + "/gone.m3u";
    HttpServer stopped = serve("/", 200, "");
    String unreachableUrl = "http://127.0.0.1:" + stopped.getAddress().getPort() + "/list.m3u";
    // Stopping the server at once leaves a port that refuses connections.
    stopped.stop(0);
    try {
      Playlist playlist = expand(RuntimeEnvironment.getApplication(), missingUrl, unreachableUrl, "track3.wav");

      assertEquals(1, playlist.size());
      assertEquals("track3.wav", playlist.getItem(0).uri);
    } finally {
      missing.stop(0);
    }
  }
}
