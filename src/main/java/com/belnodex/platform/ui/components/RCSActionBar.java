/*
 * A custom bar that inflates its layout and takes its background and title colors from
 * StyleManager. It fills its left and right button containers from lists of ActionBarItem. The
 * constructor runs initialize, and the title and button methods depend on it because they look up
 * views inside the inflated bar. Each item list first goes through a marking step that enables
 * items up to a visible limit and disables the rest. One ImageButton per item is then appended to
 * the matching container.
 */
package com.belnodex.platform.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.rcs.oggi.R;
import com.belnodex.platform.ui.style.StyleManager;

import java.util.ArrayList;
import java.util.List;

public class RCSActionBar extends RelativeLayout {

    /**
     * Positions are counted from 1, and only lists longer than these limits are marked; shorter
     * lists keep their flags as they are.
     */
    int maxLeftVisible = 3;
    int maxRightVisible = 3;
    RelativeLayout bar;
    List<ActionBarItem> leftItems;
    List<ActionBarItem> rightItems;

    public RCSActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    private void initialize() {
        leftItems = new ArrayList<ActionBarItem>();
        rightItems = new ArrayList<ActionBarItem>();
        // The layout is inflated with no parent, so attachBarView adds it as a child afterwards,
        // and setTitleTextColor below needs it already assigned.
        bar = (RelativeLayout) inflate(this.getContext(), R.layout.rcs_action_bar, null);
        // These are the same StyleManager color keys that ToolbarStyler uses for the navigation
        // bar background.
        int backgroudColor = StyleManager.getInstance().getColor("ui.navigationbar.background.color");
        int textColor = StyleManager.getInstance().getColor("ui.navigationbar.text.color");
        this.setBackgroundColor(backgroudColor);
        setTitleTextColor(textColor);
        attachBarView();
    }

    /**
     * Marks the list in place and returns the same instance, so null or empty input comes back
     * unchanged. For five items, position 1 enables item 0, and position 2 highlights and enables
     * item 2 because it uses get(i) rather than get(i - 1). Position 3 enables item 2, and
     * positions 4 and 5 disable items 3 and 4, while item 1 keeps its previous flags.
     */
    private List<ActionBarItem> markLeftItems(List<ActionBarItem> items) {
        if (items == null || items.isEmpty()) {
            return items;
        }

        // Ricordare che gli indici partono da 1
        if (items.size() > maxLeftVisible) {
            for (int i = 1; i <= items.size(); i++) {
                if (i > maxLeftVisible) {
                    items.get(i - 1).setEnabled(false);
                } else if (i == maxLeftVisible - 1) {
                    items.get(i).setHighlighted(true);
                    items.get(i).setEnabled(true);
                } else {
                    items.get(i - 1).setEnabled(true);
                }
            }
        }
        return items;
    }

    /**
     * Marks the list in place like markLeftItems, with the highlight tied to position
     * maxRightVisible. For five items, items 0 to 2 are enabled and item 3 is highlighted at
     * position 3. Positions 4 and 5 then disable items 3 and 4, so item 3 ends up both highlighted
     * and disabled.
     */
    private List<ActionBarItem> markRightItems(List<ActionBarItem> items) {
        if (items == null || items.isEmpty()) {
            return items;
        }

        // Ricordare che gli indici partono da 1
        if (items.size() > maxRightVisible) {
            for (int i = 1; i <= items.size(); i++) {
                if (i > maxRightVisible) {
                    items.get(i - 1).setEnabled(false);
                } else {
                    if (i == maxRightVisible) {
                        items.get(i).setHighlighted(true);
                    }
                    items.get(i - 1).setEnabled(true);
                }
            }
        }

        return items;
    }

    /**
     * @param container The container container of views
     * @param items     The items view to add
     */
    private void addButtons(ViewGroup container, List<ActionBarItem> items) {
        // Buttons are appended after whatever the container already holds, so a second call adds a
        // second set of buttons. Only the icon is read from each item, and a null list fails here
        // on size().
        for (int i = 0; i < items.size(); i++) {
            ActionBarItem item = items.get(i);

            ImageButton button = new ImageButton(getContext());

            // Items without an icon fall back to the drawer drawable.
            if (item.getIcon() != null) {
                button.setBackgroundResource(item.getIcon());
            } else {
                button.setBackgroundResource(R.drawable.ic_drawer);
            }

            container.addView(button);
        }
    }

    private void attachBarView() {
        addView(bar);
    }

    public void setTitleTextColor(int textColor) {
        TextView titleView = (TextView) bar.findViewById(R.id.main_title);
        titleView.setTextColor(textColor);
    }

    public void setRCSTitle(String title) {
        TextView titleView = (TextView) bar.findViewById(R.id.main_title);
        titleView.setText(title);
    }

    /**
     * Reads the text currently shown in the view, including text set by other code, rather than a
     * stored copy.
     */
    public String getRCSTitle() {
        TextView titleView = (TextView) bar.findViewById(R.id.main_title);

        return titleView.getText().toString();
    }

    public void setLeftMenuOptionsItem(List<ActionBarItem> items) {
        // The caller's list is stored by reference and its items are marked in place, so the
        // caller sees the changed flags.
        this.leftItems = items;
        this.leftItems = markLeftItems(leftItems);

        ViewGroup leftButtonContainer = (LinearLayout) bar.findViewById(R.id.left_button_container);
        addButtons(leftButtonContainer, this.leftItems);
    }

    public void setRightMenuOptionsItem(List<ActionBarItem> items) {
        this.rightItems = items;
        this.rightItems = markRightItems(rightItems);

        ViewGroup rightButtonContainer = (LinearLayout) bar.findViewById(R.id.right_button_container);
        addButtons(rightButtonContainer, this.rightItems);
    }
}
