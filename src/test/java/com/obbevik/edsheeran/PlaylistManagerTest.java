/*
 * Runs the same playlist manager tests against three IntentService classes. Each class keeps its
 * playlist in static state, and the tests read and write it by reflection through accessors whose
 * names differ between classes. Each test sends an action intent to a fresh service instance,
 * idles the main looper so local broadcasts arrive, and checks the last broadcast's action and
 * status extra. The tests cover loading saved files by age, expanding resource arrays, saving and
 * loading back, and cancelling before a load.
 */
package com.obbevik.edsheeran;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String EXTRA = "com.obbevik.edsheeran.PlaylistManager.extra.";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers() {
    // Each row holds the prefix name, the manager class, and the accessor suffix used to find its
    // static getter and setter.
    return Arrays.asList(new Object[][]{
        {"Audio621814", Audio621814_PlaylistManager.class, "CurrentPlaylist"},
        {"Audio621827", Audio621827_PlaylistManager.class, "LoadedPlaylist"},
        {"Audio621836", Audio621836_PlaylistManager.class, "CurrentPlaylist"}});
  }

  private final String prefix;
  private final Class<? extends IntentService> managerClass;
  private final Method setPlaylist;
  private final Method getPlaylist;
  private List<Intent> broadcasts;
  private Application app;

  public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass, String accessor)
      throws NoSuchMethodException {
    // Actions and broadcasts are this prefix plus action. or broadcast., while all three classes
    // share the one EXTRA prefix.
    this.prefix = "com.obbevik.edsheeran." + name + ".PlaylistManager.";
    this.managerClass = managerClass;
    this.setPlaylist = managerClass.getDeclaredMethod("set" + accessor, Playlist.class);
    this.getPlaylist = managerClass.getDeclaredMethod("get" + accessor);
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The null target works only because the accessors are static; clearing the playlist stops one
    // test's value from reaching the next.
    setPlaylist.invoke(null, (Playlist) null);
    // Registered before any action runs, so every broadcast in the test is caught.
    broadcasts = Host.record(app, prefix + "broadcast.",
        "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
  }

  private Intent intent(String action, String fileName) {
    Intent intent = new Intent(prefix + "action." + action, null, app, managerClass);
    intent.putExtra(EXTRA + "FILENAME", fileName);
    return intent;
  }

  private Intent load(String fileName, long maxAge) {
    return intent("LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  private Intent run(Intent intent) {
    return run(Robolectric.buildIntentService(managerClass, intent).create());
  }

  private Intent run(IntentServiceController<? extends IntentService> controller) {
    controller.handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    // Assumes the action sent at least one broadcast; with an empty list the index is -1 and get
    // throws.
    return broadcasts.get(broadcasts.size() - 1);
  }

  private Playlist current() throws Exception {
    return (Playlist) getPlaylist.invoke(null);
  }

  private void assertBroadcast(String action, String status, Intent broadcast) {
    assertEquals(prefix + "broadcast." + action, broadcast.getAction());
    assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadAcceptsFreshFileAndReportsStaleMissingAndNamelessOnes() throws Exception {
    // Writes the file directly, not through the manager, for the load checks.
    new Playlist.PlaylistFile(Host.shippedPlaylist(app, "test/playlist", Playlist.ShuffleMode.SEQUENTIAL)).save(app, "fresh.json");

    Intent loaded = run(load("fresh.json", 60000L));
    assertBroadcast("PLAYLIST_LOADED", null, loaded);
    assertEquals("test/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("test/playlist", current().id);

    // Waits so the file is older than the 1 ms max age used in the next load.
    Thread.sleep(5);
    assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(load("fresh.json", 1L)));
    assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(load("missing.json", 0L)));
    // An empty file name reports ERROR_LOADING, not NOT_FOUND.
    assertBroadcast("ERROR", "ERROR_LOADING", run(load("", 0L)));
  }

  @Test
  public void expandBuildsPlaylistFromArraysAndSavesIt() throws Exception {
    Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
    source.playlistId = "test/expanded";
    // A playlist with the target id is set first, because expanding with no current playlist
    // broadcasts ERROR_EXPANDING, as a later test checks.
    setPlaylist.invoke(null, source.build());
    Intent expand = intent("EXPAND", "expanded.json")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio621827_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio621827_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio621827_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio621827_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    // Media info for the WAV assets lets the audio service prepare the expanded tracks.
    new Host().withMediaInfo();
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    // Starts the service playing the same playlist id, with a pending intent for the expand
    // action; the title check below depends on the service picking up the expanded playlist.
    audio.withIntent(new Intent("com.obbevik.edsheeran.audio.action.PLAY", null, app, AudioService.class)
        .putExtra("com.obbevik.edsheeran.extra.PLAYLIST_ID", "test/expanded")
        .putExtra("com.obbevik.edsheeran.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 1, expand, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);

    assertBroadcast("PLAYLIST_SAVED", null, run(expand));
    assertEquals("Track one", audio.get().getTrackTitle());
    audio.destroy();
    // EXPANDED comes just before SAVED, which is the last broadcast.
    assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(broadcasts.size() - 2));
    assertEquals("test/expanded", current().id);
    assertEquals(3, current().size());
    assertEquals("Track two", current().getItem(1).title);
    assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
  }

  @Test
  public void expandWithoutPlaylistIsError() {
    assertBroadcast("ERROR", "ERROR_EXPANDING", run(intent("EXPAND", "x.json")));
  }

  @Test
  public void savedPlaylistLoadsBackInNewInstance() throws Exception {
    Playlist saved = Host.shippedPlaylist(app, "test/playlist", Playlist.ShuffleMode.SEQUENTIAL);
    setPlaylist.invoke(null, saved);
    assertBroadcast("PLAYLIST_SAVED", null, run(intent("SAVE", "saved.json")));
    setPlaylist.invoke(null, (Playlist) null);

    assertBroadcast("PLAYLIST_LOADED", null, run(load("saved.json", 0L)));
    Playlist loaded = current();
    assertEquals(saved.size(), loaded.size());
    for (int i = 0; i < saved.size(); i++) {
      AudioItem expected = saved.getItem(i);
      AudioItem actual = loaded.getItem(i);
      assertEquals(expected.uri, actual.uri);
      assertEquals(expected.title, actual.title);
      assertEquals(expected.description, actual.description);
      assertEquals(expected.type, actual.type);
    }
  }

  @Test
  public void cancelBeforeLoadIsCancelledLoading() throws Exception {
    IntentServiceController<? extends IntentService> controller =
        Robolectric.buildIntentService(managerClass, load("saved.json", 0L)).create();
    // The cancel reaches onStartCommand before the load intent is handled, so the load reports
    // CANCELLED_LOADING and sets no playlist.
    controller.get().onStartCommand(intent("CANCEL", null), 0, 1);

    assertBroadcast("ERROR", "CANCELLED_LOADING", run(controller));
    assertNull(current());
  }
}
