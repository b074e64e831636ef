/*
 * Static helpers that build state-dependent drawables and text colors for views and convert style
 * strings into Typeface and Gravity constants.
 */
package com.belnodex.platform.ui.style2;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

public final class ViewStyles
{
    public static StateListDrawable createPressedSelector( Drawable r, Drawable pressed)
    {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches the view's state. The pressed
        // entry therefore comes before the enabled one, otherwise an enabled view being pressed
        // would show the normal drawable.
        stateListDrawable.addState( new int[] { android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState( new int[] { android.R.attr.state_enabled }, r);
        return stateListDrawable;
    }

    public static StateListDrawable createCheckableSelector( Drawable r, Drawable pressed)
    {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        // Selected, pressed and checked all show the same drawable, and each one takes precedence
        // over the enabled entry added last.
        stateListDrawable.addState( new int[] { android.R.attr.state_selected}, pressed);
        stateListDrawable.addState( new int[] { android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState( new int[] { android.R.attr.state_checked}, pressed);

        stateListDrawable.addState( new int[] { android.R.attr.state_enabled }, r);
        return stateListDrawable;
    }

    public static ColorStateList createTextColorList( int enabled, int pressed)
    {
        // ColorStateList also picks the first matching row, so pressed is listed first, and the
        // colors array lines up with states index by index.
        final int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] { android.R.attr.state_enabled}  // enabled
        };

        final int[] colors = new int[] {
                pressed,
                enabled
        };

        return new ColorStateList( states, colors);
    }

    public static int parseFontStyle( final String s)
    {
        // Matching is exact and case-sensitive, a null string throws, and any other value such as
        // "Bold" gives NORMAL.
        if( s.equals ( "bold"))
        {
            return Typeface.BOLD;
        }

        if( s.equals ( "italic"))
        {
            return Typeface.ITALIC;
        }

        return Typeface.NORMAL;
    }

    public static int parseAlignment( final String s)
    {
        // Any value other than exactly "right" or "center", including a different case, falls
        // through to LEFT.
        if( s.equals( "right"))
        {
            return Gravity.RIGHT;
        }

        if( s.equals( "center"))
        {
            return Gravity.CENTER_HORIZONTAL;
        }

        return Gravity.LEFT;
    }
}
