/*
 * A plain View that always runs the default View touch logic but reports an event as consumed only
 * for down and up events, passing on the superclass result for those two.
 */
package it.rcs.verticali.ui.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchView extends View {
    public TouchView(Context context) {
        super(context);
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is compared unmasked, so a second finger's pointer-down event does not match
        // ACTION_DOWN and falls to the last branch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // other actions are still handled but reported as not consumed
        super.onTouchEvent(event);
        return false;
    }
}
