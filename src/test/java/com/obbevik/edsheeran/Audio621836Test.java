package com.obbevik.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import java.util.ArrayList;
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
  private static final String BROADCAST = Host.X + "Audio621836.PlaylistManager.broadcast.";

  private final List<String> broadcasts = new ArrayList<>();
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host().withMediaInfo().withServices();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
      filter.addAction(BROADCAST + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction().substring(BROADCAST.length()));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    host.destroy();
  }

  @Test
  public void openExpandsShippedPlaylistThenLoadsSavedOne() throws Exception {
    Audio621836 screen = (Audio621836) host.launch("Audio621836");
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

    broadcasts.clear();
    screen = (Audio621836) host.launch("Audio621836");
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
  }

  @Test
  public void refreshExpandsAgainWithSpinnerUntilDone() throws Exception {
    Audio621836 screen = (Audio621836) host.launch("Audio621836");
    broadcasts.clear();
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    host.run();
    assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
  }
}
