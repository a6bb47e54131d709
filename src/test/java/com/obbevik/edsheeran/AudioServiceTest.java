/*
 * Drives AudioService directly through start commands built from its action and extra names, with
 * the service instance fetched through its binder in setUp. send() delivers one command and idles
 * the main looper, so preparation and broadcasts complete before checks; elapse() moves time on so
 * tracks can end. Recorded broadcasts give the state sequence and the latest extras. Playlists
 * come from Host.shippedPlaylist, whose three tracks are Track one to Track three, or are built
 * inline.
 */
package com.obbevik.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import com.obbevik.edsheeran.AudioService.PlaybackState;
import com.obbevik.edsheeran.Playlist.RepeatMode;
import com.obbevik.edsheeran.Playlist.ShuffleMode;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private static final String ACTION = "com.obbevik.edsheeran.audio.action.";
  private static final String EXTRA = "com.obbevik.edsheeran.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  private Host host;
  private List<Intent> received;
  private ShadowMediaPlayer playerShadow;
  private ServiceController<AudioService> controller;
  private AudioService service;
  private int startId;

  @Before
  public void setUp() throws IOException {
    host = new Host().withMediaInfo();
    // Keeps the shadow of the most recently created MediaPlayer so a test can fire its error
    // listener.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> playerShadow = shadow);
    received = Host.record(app, "com.obbevik.edsheeran.broadcast.",
        "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
    // The START intent is used both to build the service and to bind to it.
    Intent bind = new Intent(ACTION + "START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, bind).create();
    service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).service.get();
  }

  /**
   * A trackIndex below 0 sends no TRACK_INDEX extra; startId grows with each command, starting at
   * 1.
   */
  private void send(String action, int trackIndex) {
    Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
    if (trackIndex >= 0) {
      intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
    }
    controller.withIntent(intent).startCommand(0, ++startId);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Only broadcasts carrying a STATE extra count, in the order they were received.
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : received) {
      if (intent.hasExtra(EXTRA + "STATE")) {
        states.add(intent.getStringExtra(EXTRA + "STATE"));
      }
    }
    return states;
  }

  /**
   * The latest recorded broadcast with the given name.
   */
  private Intent last(String name) {
    return received.get(Host.names(received).lastIndexOf(name));
  }

  private void elapse(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void playPreparesAndPlaysTheTrackInTheForeground() {
    service.setPlaylist(Host.shippedPlaylist(app, "p", ShuffleMode.SEQUENTIAL));
    send("PLAY", 1);
    // A fresh play goes through Preparing before Playing; Track two lasts 2000 ms.
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals("Track two", service.getTrackTitle());
    assertEquals(2000, service.getDuration());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    // The foreground notification opens Audio621827 and marks the intent as coming from the
    // notification.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("com.obbevik.edsheeran.Audio621827", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void playResumesWherePauseLeftOffAndStopRewinds() {
    service.setPlaylist(Host.shippedPlaylist(app, "p", ShuffleMode.SEQUENTIAL));
    send("PLAY", 2);
    // Pausing at 500 ms and waiting another second leaves the position at 500; playing the same
    // index again resumes without a Preparing state.
    elapse(500);
    send("PAUSE", -1);
    elapse(1000);
    received.clear();
    send("PLAY", 2);
    assertEquals(Arrays.asList("Playing"), states());
    assertEquals(500, service.getPosition());
    // STOP rewinds to 0.
    send("STOP", -1);
    assertEquals(PlaybackState.Stopped, service.getPlaybackState());
    assertEquals(0, service.getPosition());
  }

  @Test
  public void tracksFollowNextPrevAndRepeat() {
    service.setPlaylist(Host.shippedPlaylist(app, "p", ShuffleMode.SEQUENTIAL));
    send("PLAY", 0);
    send("NEXT", -1);
    assertEquals("Track two", service.getTrackTitle());
    send("PREV", -1);
    assertEquals("Track one", service.getTrackTitle());
    // Track three plays 3 s and then, with no repeat, playback stops; under ALL_TRACKS the same
    // wait wraps to Track one, and under ONE_TRACK a further second keeps Track one playing.
    send("PLAY", 2);
    elapse(3000);
    assertEquals(PlaybackState.Stopped, service.getPlaybackState());
    service.setRepeatMode(RepeatMode.ALL_TRACKS);
    send("PLAY", 2);
    elapse(3000);
    assertEquals("Track one", service.getTrackTitle());
    service.setRepeatMode(RepeatMode.ONE_TRACK);
    elapse(1000);
    assertEquals("Track one", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }

  /**
   * Records the current title and then skips, count times, so the list starts with the track
   * playing before the first NEXT.
   */
  private List<String> heard(int count) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      titles.add(service.getTrackTitle());
      send("NEXT", -1);
    }
    return titles;
  }

  @Test
  public void tracksFollowTheShuffleModeHoweverItIsSet() {
    // Twenty tracks share one file but have distinct titles, so the order heard reveals the
    // shuffle.
    String[] files = new String[20];
    String[] titles = new String[20];
    String[] types = new String[20];
    for (int i = 0; i < 20; i++) {
      files[i] = "track1.wav";
      titles[i] = "t" + i;
      types[i] = "audio";
    }
    Playlist playlist = new Playlist.PlaylistExpander("p", "p").expand(files, titles, titles, types).build();
    playlist.repeatMode = RepeatMode.ALL_TRACKS;
    playlist.shuffleMode = ShuffleMode.SHUFFLE;
    service.setPlaylist(playlist);
    send("PLAY", 0);
    List<String> shuffled = heard(20);
    // A shuffled run matching t0 to t19 in order is very unlikely; the set check shows each of the
    // 20 titles came exactly once.
    assertNotEquals(Arrays.asList(titles), shuffled);
    assertEquals(new HashSet<>(Arrays.asList(titles)), new HashSet<>(shuffled));

    // After switching to SEQUENTIAL the next twenty are t0 to t19; the last NEXT wraps to t0, so
    // PREV gives t19, and within a second t19 ends and wraps to t0 again.
    playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
    assertEquals(Arrays.asList(titles), heard(20));
    send("PREV", -1);
    assertEquals("t19", service.getTrackTitle());
    elapse(1000);
    assertEquals("t0", service.getTrackTitle());
  }

  @Test
  public void seekMovesThePositionAndTellsTheScreens() {
    service.setPlaylist(Host.shippedPlaylist(app, "p", ShuffleMode.SEQUENTIAL));
    send("PLAY", 2);
    // seekTo is called directly; idling delivers POSITION_CHANGED, whose SEEK_POSITION matches the
    // new position.
    service.seekTo(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1500, service.getPosition());
    assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
  }

  @Test
  public void aTrackThatFailsToPrepareGivesAnError() throws IOException {
    host.mediaInfo("track1.wav", -1);
    service.setPlaylist(Host.shippedPlaylist(app, "p", ShuffleMode.SEQUENTIAL));
    send("PLAY", 0);
    // With the player's error listener fired during play, the service stops and reports the failed
    // track by title.
    playerShadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PlaybackState.Stopped, service.getPlaybackState());
    assertEquals("Unable to play Track one", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
  }

  @Test
  public void playOfAPlaylistNotHeldLoadsItAndPlaysTheTrack() throws IOException {
    // A different playlist is held, so PLAY naming the saved playlist's id leads to the
    // PendingIntent that starts Audio621827_PlaylistManager loading the file. That service is run
    // by hand, and after idling the saved playlist is held and its third track plays.
    Playlist saved = Host.shippedPlaylist(app, "Audio621827/playlist_1", ShuffleMode.SEQUENTIAL);
    new Playlist.PlaylistFile(saved).save(app, "Audio621827_playlist.json");
    service.setPlaylist(Host.shippedPlaylist(app, "other", ShuffleMode.SEQUENTIAL));
    Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
        .putExtra(EXTRA + "TRACK_INDEX", 2)
        .putExtra(EXTRA + "PLAYER_TYPE", 0)
        .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
        .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio621827_PlaylistManager.getActionPrefix())
        .putExtra(EXTRA + "TITLE", "Track three")
        .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio621827_PlaylistManager.createLoadIntent(app, "Audio621827_playlist.json"), 0));
    controller.withIntent(play).startCommand(0, 1);
    Robolectric.buildIntentService(Audio621827_PlaylistManager.class, shadowOf(app).getNextStartedService())
        .create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(saved.id, service.getPlaylist().id);
    assertEquals("Track three", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }
}
