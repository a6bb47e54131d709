/*
 * Launches one screen with its services bound, prints its title, track info and list rows, taps
 * the first row, prints again, and saves a PNG of the whole window. Native graphics mode gives the
 * screenshot real pixels.
 */
package com.obbevik.edsheeran;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen as a device would (README: mvn -q test -Dtest=RunScreen -Dscreen=Audio621827),
 * plays its first track, prints what the screen shows and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

  @Test
  public void run() throws Exception {
    // Simple class name of the screen, from -Dscreen, with Audio621827 as the default.
    String name = System.getProperty("screen", "Audio621827");
    Host host = new Host().withMediaInfo().withServices();
    AndromoActivity screen = host.launch(name);
    print(screen);
    RecyclerView rows = screen.findViewById(R.id.recycler);
    // Needs at least one laid-out row; the click may start services, which host.run() then serves.
    rows.getChildAt(0).performClick();
    host.run();
    print(screen);

    View root = screen.getWindow().getDecorView();
    // Sized from the decor view, which was laid out when the screen was launched.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Named after the screen, as in target/Audio621827.png.
    File png = new File("target", name + ".png");
    FileOutputStream out = new FileOutputStream(png);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  private static void print(AndromoActivity screen) {
    System.out.println(screen.getTitle() + " | " + text(screen, R.id.track_title) + " | "
        + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
    RecyclerView rows = screen.findViewById(R.id.recycler);
    for (int i = 0; i < rows.getChildCount(); i++) {
      // Each row view must be a TextView for this cast to succeed.
      System.out.println("  " + (i + 1) + ". " + ((TextView) rows.getChildAt(i)).getText());
    }
  }

  private static String text(AndromoActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}
