/*
 * Base activity for the app's screens. Subclasses supply the layout, whether a parent is
 * reachable, and names for analytics. onCreate installs the content and shows the Up arrow only
 * when a parent is reachable. Pressing Up (android.R.id.home) finishes the activity rather than
 * starting a parent.
 */
package com.obbevik.edsheeran;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

  public static class ParentChecker {

    /**
     * Returns true as soon as any name from getParentClassNamesArray loads through Class.forName;
     * an empty array, or names that all fail to load, give false.
     */
    public boolean isReachable(AndromoActivity activity, String flavor) {
      for (String className : activity.getParentClassNamesArray()) {
        try {
          Class.forName(className);
          return true;
        } catch (ClassNotFoundException ignored) {
        }
      }
      return false;
    }
  }

  protected abstract void setContentView();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
  }

  public void onDelayedAdLoad() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The Up arrow follows isParentReachable; when there is no action bar this step is skipped.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Consumes Up by finishing, which returns to whatever activity is beneath this one.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
