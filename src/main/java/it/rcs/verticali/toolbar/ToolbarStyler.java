/*
 * Configures an AppCompat action bar, plus the activity's own title and logo views, from a style
 * name so each screen can choose its top bar with one call. The full method first hides both title
 * views and the logo and stores the bar's height in the static field. It then matches the style
 * case-insensitively against a fixed set of names and applies that style's home indicator,
 * background and visibility. A null style gets a default back-arrow bar, and an unknown style
 * returns null after the hiding and height steps have already run. Most branches finish by
 * invalidating the options menu so its items are rebuilt.
 */
package it.rcs.verticali.toolbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.TextView;

import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.util.DeviceUtils;

import it.rcs.oggi.R;
import it.rcs.verticali.activity.PdfViewerActivity;

import java.util.Locale;
import java.util.Map;

public class ToolbarStyler {

  /**
   * The height of the bar last styled, which pages get as the topbar's height. This is shared by
   * all activities because it is static.
   */
  public static int currentStyle = 0;

  /**
   * Overload for styles that need no title parameter; it returns under the same rules as the full
   * method.
   */
  public static android.support.v7.app.ActionBar applyStyle(Activity activity, android.support.v7.app.ActionBar actionBar, String style) {
    return applyStyle(activity, actionBar, style, null);
  }

  /**
   * Applies the style to the {@link android.support.v7.app.ActionBar} and returns it.
   *
   * @param activity  The activity
   * @param actionBar The {@link android.support.v7.app.ActionBar} to be modified
   * @param style     The style format (i.e.: "topbar.nobar")
   * @return the same instance of {@link android.support.v7.app.ActionBar}, or null if the style is unknown
   */
  public static android.support.v7.app.ActionBar applyStyle(Activity activity,
                                                            android.support.v7.app.ActionBar actionBar,
                                                            String style,
                                                            Map<String, String> actionBarParams) {
    // Hide the title views and the logo; each style shows what it needs
    TextView barTitle = (TextView) activity.findViewById(R.id.toolbar_title);
    // Any of these three views may be missing from the activity's layout, so every use of them is
    // guarded by a null check.
    if (barTitle != null) {
      barTitle.setVisibility(View.GONE);
    }

    TextView barTitleSmart = (TextView) activity.findViewById(R.id.toolbar_title_smartphone);
    if (barTitleSmart != null) {
      barTitleSmart.setVisibility(View.GONE);
    }

    View barLogo = activity.findViewById(R.id.toolbar_rcs_logo);
    if (barLogo != null) {
      barLogo.setVisibility(View.GONE);
    }

    // The height is read before any branch runs, so for topbar.nobar it holds the height the bar
    // had before hide() below, and it is updated even for an unknown style.
    currentStyle = actionBar.getHeight();

    // A null style is treated as the default bar rather than reaching the unknown-style return of
    // null.
    if (style == null) {
      // Default navigation bar
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setBackgroundDrawable(new ColorDrawable(StyleManager.getInstance().getColor("ui.navigationbar.background.color")));
      actionBar.setHomeAsUpIndicator(R.drawable.ico_back_android);
      activity.invalidateOptionsMenu();
      return actionBar;
    }

    if ("topbar.back".equalsIgnoreCase(style)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      // The tablet background must be a layer list whose first layer is a ColorDrawable, which is
      // recolored in place; the casts throw if the resource has any other shape.
      Drawable drawableItem = activity.getResources().getDrawable(R.drawable.bg_actionbar_tablet);
      LayerDrawable bgDrawable = (LayerDrawable) drawableItem;
      ColorDrawable c = (ColorDrawable) bgDrawable.getDrawable(0);
      c.setColor(StyleManager.getInstance().getColor("ui.navigationbar.background.color"));
      actionBar.setBackgroundDrawable(bgDrawable);
      // For applying a new custom icon
      actionBar.setHomeAsUpIndicator(R.drawable.ico_back_android);
      activity.invalidateOptionsMenu();

      return actionBar;
    } else if ("topbar.close".equalsIgnoreCase(style)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
      activity.invalidateOptionsMenu();
      actionBar.setHomeAsUpIndicator(R.drawable.ico_chiudi);

      return actionBar;
    } else if ("topbar.nobar".equalsIgnoreCase(style)) {
      // Turns off the home button and hides the bar, but still sets its background color.
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setBackgroundDrawable(new ColorDrawable(StyleManager.getInstance().getColor("ui.navigationbar.background.color")));
      activity.invalidateOptionsMenu();

      actionBar.hide();

      return actionBar;
    } else if ("topbar.transparent".equalsIgnoreCase(style)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

      activity.invalidateOptionsMenu();

      actionBar.setHomeAsUpIndicator(R.drawable.ico_back_android);

      return actionBar;
    } else if ("topbar.pdfviewer".equalsIgnoreCase(style)) {
      // Only this branch and topbar.browser.internal call show(), so after topbar.nobar every
      // other style leaves the bar hidden.
      actionBar.show();
      actionBar.setBackgroundDrawable(new ColorDrawable(StyleManager.getInstance().getColor("ui.navigationbar.background.color")));
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setHomeAsUpIndicator(R.drawable.ico_back_android);
      actionBar.setDisplayHomeAsUpEnabled(true);
      activity.invalidateOptionsMenu();

      return actionBar;
    } else if ("topbar.browser.internal".equalsIgnoreCase(style)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      Drawable drawableItem = activity.getResources().getDrawable(R.drawable.bg_actionbar_tablet);
      LayerDrawable bgDrawable = (LayerDrawable) drawableItem;
      ColorDrawable c = (ColorDrawable) bgDrawable.getDrawable(0);
      c.setColor(StyleManager.getInstance().getColor("ui.navigationbar.background.color"));
      actionBar.setBackgroundDrawable(bgDrawable);
      activity.invalidateOptionsMenu();

      // Uses the menu selector as the home indicator, over the same recolored tablet background as
      // topbar.back.
      actionBar.setHomeAsUpIndicator(R.drawable.selector_btn_menu_bottom_ab);
      actionBar.show();

      return actionBar;
    } else if ("topbar.webview".equalsIgnoreCase(style)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
      activity.invalidateOptionsMenu();
      actionBar.setHomeAsUpIndicator(R.drawable.ico_chiudi);

      if (barTitle != null) {
        barTitle.setVisibility(View.GONE);
      }

      if (barLogo != null) {
        barLogo.setVisibility(View.GONE);
      }

      return actionBar;
    } else if ("topbar.homescreen".equalsIgnoreCase(style)) {
      // A PdfViewerActivity keeps its current bar: the title and logo stay hidden from the steps
      // above, and the menu is not invalidated.
      if (activity instanceof PdfViewerActivity) {
        return actionBar;
      }

      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setHomeAsUpIndicator(R.drawable.selector_btn_menu_bottom_ab);

      activity.invalidateOptionsMenu();

      if (barTitle != null) {
        barTitle.setVisibility(View.GONE);
      }
      if (barLogo != null) {
        // The home screen shows only the logo, while the title stays hidden.
        barLogo.setVisibility(View.VISIBLE);
      }

      return actionBar;
    } else if ("topbar.edicola".equalsIgnoreCase(style) ||
      "topbar.rassegna".equalsIgnoreCase(style) ||
      "topBar.rassegna".equalsIgnoreCase(style) ||
      "topbar.corriereTV".equalsIgnoreCase(style)) {

      // Same PdfViewerActivity rule as topbar.homescreen: the bar is left as it is.
      if (activity instanceof PdfViewerActivity) {
        return actionBar;
      }

      // The edicola, rassegna and corriereTV styles share the menu-button bar with a visible
      // title, and only edicola also shows the logo.
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setHomeAsUpIndicator(R.drawable.selector_btn_menu_bottom_ab);

      if (barTitle != null) {
        barTitle.setVisibility(View.VISIBLE);
      }

      if ("topbar.edicola".equalsIgnoreCase(style) && barLogo != null) {
        barLogo.setVisibility(View.VISIBLE);
      } else if (barLogo != null) {
        barLogo.setVisibility(View.GONE);
      }

      // The title comes from the actionBarParamTitle entry, so setText receives null if that key
      // is absent. With no parameters map, the title keeps the text it already had.
      if (actionBarParams != null && barTitle != null) {
        barTitle.setText(actionBarParams.get("actionBarParamTitle"));
      }

      activity.invalidateOptionsMenu();

      return actionBar;
    } else if ("topbar.homescreen".equalsIgnoreCase(style)) {
      activity.invalidateOptionsMenu();
      return actionBar;
    } else if ("topbar.archive".equalsIgnoreCase(style)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setHomeAsUpIndicator(R.drawable.selector_btn_menu_bottom_ab);

      if (barLogo != null) {
        barLogo.setVisibility(View.GONE);
      }

      // Tablets use the main title in upper case under the default locale, while phones use the
      // smartphone title view in its original case. Whichever view is not used is hidden.
      if (DeviceUtils.isTablet(activity)) {
        if (barTitle != null) {
          barTitle.setText(activity.getString(R.string.archive_title).toUpperCase(Locale.getDefault()));
          barTitle.setVisibility(View.VISIBLE);
        }
        if (barTitleSmart != null) {
          barTitleSmart.setVisibility(View.GONE);
        }
      } else {
        if (barTitle != null) {
          barTitle.setVisibility(View.GONE);
        }
        if (barTitleSmart != null) {
          barTitleSmart.setVisibility(View.VISIBLE);
          barTitleSmart.setText(activity.getString(R.string.archive_title));
        }
      }

      activity.invalidateOptionsMenu();

      return actionBar;
    }

    // Reached only for an unrecognised style. The title views and logo are already hidden and the
    // height has been recorded, but the bar itself is left as it was.
    return null;
  }
}
