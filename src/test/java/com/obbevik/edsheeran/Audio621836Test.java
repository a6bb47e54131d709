/*
 * Runs the Audio621836 screen against its playlist manager and the audio service. It checks the
 * order of playlist broadcasts on a first and a second launch, the refresh action's spinner, and
 * that Next continues from the track the service is playing after the screen was left and
 * reopened.
 */
package com.obbevik.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the screen whose shipped playlist is expandable. */
@RunWith(RobolectricTestRunner.class)
public class Audio621836Test {
  private List<Intent> broadcasts;
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host().withMediaInfo().withServices();
    // Only these four PlaylistManager broadcasts are collected, so the name lists compared below
    // contain nothing else.
    broadcasts = Host.record(host.app, Host.X + "Audio621836.PlaylistManager.broadcast.",
        "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
  }

  @After
  public void tearDown() {
    host.destroy();
  }

  @Test
  public void openExpandsShippedPlaylistThenLoadsSavedOne() throws Exception {
    Audio621836 screen = (Audio621836) host.launch("Audio621836");
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    // With no saved playlist yet, the first launch reports NOT_LOADED, then expands the shipped
    // playlist into three rows and saves it.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.names(broadcasts));

    broadcasts.clear();
    screen = (Audio621836) host.launch("Audio621836");
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    // The second launch finds the file saved by the first, so loading is reported first.
    assertEquals("PLAYLIST_LOADED", Host.names(broadcasts).get(0));
  }

  @Test
  public void refreshExpandsAgainWithSpinnerUntilDone() throws Exception {
    Audio621836 screen = (Audio621836) host.launch("Audio621836");
    broadcasts.clear();
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    // The refresh item's action view stays expanded while the expansion is pending and collapses
    // once the pending work has run.
    assertTrue(refresh.isActionViewExpanded());
    host.run();
    assertEquals("PLAYLIST_EXPANDED", Host.names(broadcasts).get(0));
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
  }

  @Test
  public void comingBackWhileItPlaysNextGoesOnFromThePlayingTrack() throws Exception {
    Audio621836 screen = (Audio621836) host.launch("Audio621836");
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
    host.run();
    host.leave();
    // Advancing the main looper 1.5 s with no screen open lets the first track end and the service
    // move to the second on its own.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    AudioService audio = host.service(AudioService.class);
    assertEquals("Second silence", audio.getTrackTitle());

    screen = (Audio621836) host.launch("Audio621836");
    screen.findViewById(R.id.next).performClick();
    host.run();
    // Next in the reopened screen steps from the playing second track to the third, not from the
    // first row.
    assertEquals("Third silence", audio.getTrackTitle());
  }
}
