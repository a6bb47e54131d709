/*
 * Runs the same user actions on both player screens, Audio621827 and Audio621836, through the
 * parameterized runner, with AudioService and AudioCacheService reached through Host and a local
 * HTTP server for downloads and live-stream statistics. Each test opens the screen either with its
 * shipped playlist (open) or with a playlist built and handed over where that screen looks for one
 * (openWith). It then drives views, the options menu and row context menus and checks the
 * services, preferences, toasts, dialogs and started intents. host.run after each action lets
 * queued work finish before assertions.
 */
package com.obbevik.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs both player screens offer, each run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    // Each row gives the screen's activity name and the titles its shipped playlist shows, in row
    // order.
    return Arrays.asList(new Object[][] {
        {"Audio621827", new String[] {"Track one", "Track two", "Track three"}},
        {"Audio621836", new String[] {"First silence", "Second silence", "Third silence"}}});
  }

  private final String name;
  private final String[] titles;
  private Host host;
  private AudioService audio;
  private AudioCacheService cache;
  private AndromoActivity screen;
  private HttpServer server;
  private String base;

  public AudioScreenTest(String name, String[] titles) {
    this.name = name;
    this.titles = titles;
  }

  @Before
  public void setUp() throws Exception {
    host = new Host().withMediaInfo().withServices();
    audio = host.service(AudioService.class);
    cache = host.service(AudioCacheService.class);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /7.html answers with a listener statistics line in the form TrackResult.parse reads; every
    // other path answers with plain bytes used as audio data.
    server.createContext("/", exchange -> {
      byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
          ? "<html><body>5,1,10,100,4,128,Live song</body></html>" : "audio bytes").getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void tearDown() {
    host.destroy();
    server.stop(0);
  }

  private void open() throws Exception {
    screen = host.launch(name);
  }

  /** The screen finds this playlist: Audio621827 in the service that still holds it, Audio621836 in its saved file. */
  private void openWith(String... tracks) throws Exception {
    // tracks alternates file and type, e.g. ("track1.wav", "audio", url, "live") gives two tracks
    // titled "title 0" and "title 1" with descriptions "description 0" and "description 1".
    int count = tracks.length / 2;
    String[] files = new String[count];
    String[] trackTitles = new String[count];
    String[] descriptions = new String[count];
    String[] types = new String[count];
    for (int i = 0; i < count; i++) {
      files[i] = tracks[2 * i];
      trackTitles[i] = "title " + i;
      descriptions[i] = "description " + i;
      types[i] = tracks[2 * i + 1];
    }
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
    // Each screen gets the id of its own playlist, and the file name in the else branch is the one
    // Audio621836 reads, per the comment above.
    expander.playlistId = name.equals("Audio621827") ? "Audio621827/playlist_1" : "Audio621836/playlist_2";
    Playlist playlist = expander.expand(files, trackTitles, descriptions, types).build();
    if (name.equals("Audio621827")) {
      audio.setPlaylist(playlist);
    } else {
      new Playlist.PlaylistFile(playlist).save(host.app, "Audio621836_playlist.json");
    }
    open();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    host.run();
  }

  private void menu(int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    host.run();
  }

  private RecyclerView rows() {
    return screen.findViewById(R.id.recycler);
  }

  /**
   * Selects the row's context item of the given group and then lets the resulting work run.
   */
  private void contextItem(int row, int group) throws Exception {
    select(row, group);
    host.run();
  }

  /**
   * Builds the row's context menu as a long press would and picks the item whose group matches;
   * when several share the group, the last one wins.
   */
  private void select(int row, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    rows().getChildAt(row).createContextMenu(menu);
    MenuItem found = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        found = menu.getItem(i);
      }
    }
    assertNotNull("context item of group " + group, found);
    screen.onContextItemSelected(found);
  }

  /**
   * Takes the next activity the screen started and expects it to be a send intent.
   */
  private String sharedText() {
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void openShowsTracksAndNoTrackTitle() throws Exception {
    open();
    assertEquals(titles.length, rows().getChildCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) rows().getChildAt(i)).getText().toString());
    }
    // Before anything plays, the title shows the no_track string.
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void rowsAndControlsDrivePlayback() throws Exception {
    open();
    click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals(titles[0], audio.getTrackTitle());

    rows().getChildAt(1).performClick();
    host.run();
    assertEquals(titles[1], audio.getTrackTitle());
    assertEquals(titles[1], text(R.id.track_title));
    // time_total is minutes and seconds, here "0:02" for the second track.
    assertEquals("0:02", text(R.id.time_total));
    // 0 is View.VISIBLE and 8 is View.GONE: while playing, Pause is shown in place of Play.
    assertEquals(0, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(8, screen.findViewById(R.id.play).getVisibility());

    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(0, screen.findViewById(R.id.play).getVisibility());
    click(R.id.next);
    assertEquals(titles[2], text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    click(R.id.prev);
    assertEquals(titles[1], audio.getTrackTitle());
    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
  }

  @Test
  public void seekBarDraggedByUserSeeksService() throws Exception {
    open();
    rows().getChildAt(2).performClick();
    host.run();
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // fromUser true marks this as a drag, which is what should make the screen seek; 1500 ms is
    // then shown as "0:01".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    host.run();
    assertEquals(1500, audio.getPosition());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatModesAreSetStoredAndShown() throws Exception {
    open();
    ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
    ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
    // Colour filters the indicators are expected to carry when a mode is on and when it is off.
    PorterDuffColorFilter on = new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN);
    PorterDuffColorFilter off = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);

    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(on, shuffle.getColorFilter());
    menu(R.id.shuffle_mode_off);
    assertEquals(off, shuffle.getColorFilter());
    menu(R.id.shuffle_mode_on);
    // Menu choices are stored in the AudioActivity preferences under the enum name.
    assertEquals("SHUFFLE", screen.getSharedPreferences("com.obbevik.edsheeran.AudioActivity", 0)
        .getString("PLAYLIST_MODE", null));

    String[] toasts = {screen.getString(R.string.repeating_current_song),
        screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
    String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
    // Each tap on the repeat indicator moves one step through ONE_TRACK, ALL_TRACKS and OFF, with
    // a matching toast and stored value.
    for (int i = 0; i < 3; i++) {
      click(R.id.indicator_repeat);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[i], screen.getSharedPreferences("com.obbevik.edsheeran.AudioActivity", 0)
          .getString("REPEAT_MODE", null));
    }
    assertEquals(off, repeat.getColorFilter());
    menu(R.id.repeat_mode_single);
    assertEquals(on, repeat.getColorFilter());

    // onPrepareOptionsMenu must mark the modes chosen above as checked.
    Menu options = shadowOf(screen).getOptionsMenu();
    screen.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
  }

  @Test
  public void shareSendsListeningToText() throws Exception {
    open();
    menu(R.id.share);
    // With nothing playing, the shared text falls back to a fixed phrase; afterwards it names the
    // played track, and context group 4 shares that row's title.
    assertEquals("Listening to Ed Sheeran", sharedText());
    rows().getChildAt(1).performClick();
    host.run();
    menu(R.id.share);
    assertEquals("Listening to " + titles[1], sharedText());
    contextItem(2, 4);
    assertEquals("Listening to " + titles[2], sharedText());
  }

  @Test
  public void gotoCurrentTrackShowsToast() throws Exception {
    open();
    menu(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoDialogShowsTagsListenersOrItemText() throws Exception {
    // Tags are registered against the file descriptor, offset and length of the track1.wav asset,
    // so the retriever reading that asset finds Artist, Album and 2017.
    android.content.res.AssetFileDescriptor asset = host.app.getAssets().openFd("track1.wav");
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    asset.close();
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    // Three tracks: the tagged asset, a live URL on the local server and a file with no tags.
    openWith("track1.wav", "audio", base + "stream", "live", "missing.wav", "audio");

    // For the live row, group 6 opens a dialog whose title adds the statistics description after a
    // blank line, and whose listener text uses current 5 and total 4 from "5,1,10,100,4,128,Live
    // song".
    contextItem(1, 6);
    android.app.Dialog dialog = ShadowDialog.getLatestDialog();
    String crlf = System.getProperty("line.separator");
    assertEquals("title 1" + crlf + crlf + "Live song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 5 (4 unique)"));
    dialog.dismiss();

    // For the tagged asset the dialog fills artist, album and year from the metadata registered
    // above.
    contextItem(0, 6);
    dialog = ShadowDialog.getLatestDialog();
    assertEquals("title 0", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    assertEquals("2017", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    dialog.dismiss();

    // With no tags the dialog shows the item's own description and hides the artist field (8 is
    // View.GONE).
    contextItem(2, 6);
    dialog = ShadowDialog.getLatestDialog();
    assertEquals("title 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("description 2", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    assertEquals(8, dialog.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void soundItemsStartRingtoneServiceOrExplain() throws Exception {
    // With both permissions and mounted storage, groups 1, 2 and 3 each start SetRingtoneService
    // for the first row, with ringtone, notification and alarm types in turn.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    openWith("track1.wav", "audio", base + "stream", "live");
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    for (int group = 1; group <= 3; group++) {
      select(0, group);
      Intent started = shadowOf(host.app).getNextStartedService();
      assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
      AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
      assertEquals("track1.wav", item.uri);
      assertEquals(types[group - 1], started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }
    // A live stream cannot be set as a ringtone, and the screen explains this with a toast.
    contextItem(1, 1);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
        ShadowToast.getTextOfLatestToast());
    // Unmounted storage makes the alarm request fail with the no-external-storage toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    contextItem(0, 3);
    assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cacheAndPlaybackContextItemsReachTheServices() throws Exception {
    String first = base + "first.mp3";
    String second = base + "second.mp3";
    // Every media source reports 4000 ms, so both URLs prepare and play.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    openWith(first, "audio", second, "audio");

    // Group 12 selected without running its work and then group 13 leaves the download CANCELLED;
    // group 12 run to completion writes the file, and group 19 removes it again.
    select(0, 12);
    contextItem(0, 13);
    assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(first).status);
    contextItem(0, 12);
    assertTrue(new File(cache.getFilePath(first)).exists());
    contextItem(0, 19);
    assertFalse(new File(cache.getFilePath(first)).exists());
    assertFalse(cache.isCachedFile(first));

    // Group 11 caches the second URL and plays it from the file, so the service is not streaming.
    contextItem(1, 11);
    assertTrue(cache.isCachedFile(second));
    assertEquals(second, audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying());
    assertFalse(audio.isStreaming());

    // Groups 16, 15, 18 and 17 pause, resume, return to position 0 and stop; group 14 then plays
    // the first URL, whose file was deleted, by streaming.
    contextItem(1, 16);
    assertTrue(audio.isPaused());
    contextItem(1, 15);
    assertTrue(audio.isPlaying());
    audio.seekTo(2000);
    contextItem(1, 18);
    assertEquals(0, audio.getPosition());
    contextItem(1, 17);
    assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    contextItem(0, 14);
    assertEquals(first, audio.getCurrentItem().uri);
    assertTrue(audio.isStreaming());
  }

  @Test
  public void keptTrackPlaysFromItsFileWithoutNetwork() throws Exception {
    String url = base + "kept.mp3";
    openWith(url, "audio");
    contextItem(0, 12);
    // The URL itself fails with an IOException while the kept file has media info, so the service
    // can only be playing without streaming if it used the file.
    ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(url)), new IOException("no network"));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(4000, 0));
    rows().getChildAt(0).performClick();
    host.run();
    assertTrue(audio.isPlaying());
    assertFalse(audio.isStreaming());
  }

  @Test
  public void pauseLeavesTheCurrentTimeShown() throws Exception {
    open();
    rows().getChildAt(2).performClick();
    host.run();
    // Half a second of playback before pausing; the current time must stay visible after the
    // pause.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    click(R.id.pause);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
  }
}
