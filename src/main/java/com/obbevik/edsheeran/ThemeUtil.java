/*
 * Resolves theme attributes to resource ids or colors, builds a standalone theme from a style, and
 * reads the primary and accent colors from a theme.
 */
package com.obbevik.edsheeran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtil {

  private ThemeUtil() {
  }

  public static int resolveResId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Returns 0 when the theme does not define the attribute; the true flag follows references
    // through to the final value.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  public static Resources.Theme obtainTheme(Context context, int styleResId) {
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(styleResId, true);
    return theme;
  }

  public static int primaryColor(Resources.Theme theme) {
    return color(theme, R.attr.colorPrimary, 0);
  }

  public static int secondaryColor(Resources.Theme theme, int defaultColor) {
    return color(theme, R.attr.colorAccent, defaultColor);
  }

  private static int color(Resources.Theme theme, int attr, int defaultColor) {
    // A one-attribute array is read and always recycled; defaultColor comes back when the theme
    // leaves the attribute unset.
    TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
    try {
      return array.getColor(0, defaultColor);
    } finally {
      array.recycle();
    }
  }
}
