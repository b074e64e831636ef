/*
 * Renders a drawer menu list with two kinds of row, group headers and section items, and styles
 * each row from StyleManager values and FontRegistry fonts every time it is bound. getItemViewType
 * picks the kind from isItem/isGroup. getView inflates the matching layout, caches its child views
 * in a holder kept as the view's tag, then applies text, colors, backgrounds, icons and fonts.
 * Positions always index the full menus list, while indexOfMenu and toMenuIndex read
 * filteredMenus, which setFilteredMenus replaces. setSelectedPosition stores the highlighted row
 * and redraws every row.
 */
package it.rcs.verticali.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnodex.platform.conf.FontRegistry;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.model.dto.drawer.DrawerMenuGroupDto;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.ui.style2.ViewStyles;

import it.rcs.oggi.R;

import java.util.List;
import java.util.Locale;

public class DrawerMenuAdapter extends com.belnodex.platform.drawer.DrawerMenuAdapter {

    /**
     * Instantiates a new Drawer menu adapter.
     *
     * @param context the context
     * @param menus   the menus
     */
    public DrawerMenuAdapter(Context context, List<IDrawerMenu> menus) {
        super(context, menus);
    }


    @Override
    public IDrawerMenu getMenu(int position) {
        // Indexes the full list, not the filtered one, so every position seen by getView and
        // getItemViewType is a full-list position.
        return menus.get(position);
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenu(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids never tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Groups and items are recycled apart, so a recycled view always holds its own layout.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Type is 0 for a group, 1 for an item and -1 for a menu that is neither. With -1 nothing
        // is inflated or bound, and convertView comes back unchanged, which is null when no view
        // was recycled.
        int type = getItemViewType(position);

        // A ClassCastException stops binding here and the view is returned as far as it got. This
        // happens when a menu's isItem/isGroup flags do not match its DTO class, or when the tag
        // holds the other holder type.
        try {

            if (v == null) {
                if (type == 0) {
                    v = LayoutInflater.from(context).inflate(R.layout.item_list_drawer_menu_group, parent, false);
                } else if (type == 1) {
                    v = LayoutInflater.from(context).inflate(R.layout.item_list_drawer_menu_item, parent, false);
                }
            }


            if (type == 0) {

                DrawerMenuGroupDto group = (DrawerMenuGroupDto) getMenu(position);

                // A freshly inflated view has no tag yet, so the holder is built once and reused
                // on every later bind of that view.
                GroupViewHolder holder = (GroupViewHolder) v.getTag();

                if (holder == null) {
                    holder = new GroupViewHolder();
                    holder.label = (CustomTextView) v.findViewById(R.id.tv_label);
                    holder.container = (ViewGroup) v.findViewById(R.id.vg_parent);

                    holder.separator = v.findViewById(R.id.v_separator);
                    holder.rightIcon = (ImageView) v.findViewById(R.id.iv_right_icon);



                    v.setTag(holder);
                }

                // Alignment, text and colors are set on every bind, because a recycled view still
                // carries whatever the previous row left on it.
                holder.label.setGravity(ViewStyles.parseAlignment(StyleManager.getInstance().getValue("ui.menu.group.text.alignment")));
                holder.label.setText(group.getSubtitle());

                int normal_color = StyleManager.getInstance().getColor("ui.menu.group.text.color");

                // The same color is passed for both states, so group labels never change color
                // when pressed or selected.
                ColorStateList colorList = ViewStyles.createTextColorList(normal_color, normal_color);

                holder.label.setTextColor(colorList);


                StateListDrawable selector;

                // The background color is looked up by the group's title, so each group can be
                // colored on its own.
                int background_color = StyleManager.getInstance().getGroupColor(group.getTitle(), "ui.menu.group.background.color");

                // The pressed and normal drawables share one color, so pressing a group header
                // gives no visible feedback.
                selector = ViewStyles.createPressedSelector(new ColorDrawable(background_color), new ColorDrawable(background_color));


                // setBackground exists from API 16 (Jelly Bean) on. Older devices take the
                // deprecated setBackgroundDrawable, which sets the same selector.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.container.setBackground(selector);
                } else {
                    holder.container.setBackgroundDrawable(selector);
                }

                int separator_color = StyleManager.getInstance().getGroupColor(group.getTitle(), "ui.menu.group.separator.color");

                holder.separator.setBackgroundColor(separator_color);


                //icona a destra
                String iconGroupRight = StyleManager.getInstance().getValue(groupIconKey);
                // -1 marks "no icon name configured". getIdentifier returns 0 when no drawable has
                // that name. Both cases hide the icon, so a missing or misspelled name hides it
                // instead of failing.
                int iconResId = -1;

                if (iconGroupRight != null) {
                    iconResId = context.getResources().getIdentifier(iconGroupRight, "drawable", context.getPackageName());
                }

                // Visibility is set in both branches because a recycled row may still show the
                // previous row's icon.
                if (iconResId == 0 || iconResId == -1) {
                    holder.rightIcon.setVisibility(View.GONE);
                } else {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setImageResource(iconResId);
                }


                //font
                if (selectedPosition != -1 && selectedPosition == position) {

                    // A font registered in FontRegistry takes priority. Without one, the default
                    // typeface gets the style parsed from the style key. The selected check
                    // compares against the full-list position passed in.
                    if (FontRegistry.getInstance().getFont(FontRegistry.selectedGroupFont) != null) {
                        holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.selectedGroupFont));
                    } else {
                        holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().getValue("ui.menu.group.text.selected.style")));
                    }

                } else {
                    if (FontRegistry.getInstance().getFont(FontRegistry.groupFont) != null) {
                        holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.groupFont));
                    } else {
                        holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().getValue("ui.menu.group.text.style")));
                    }

                }


            } else if (type == 1) {

                // Item branch: the same binding as for groups, plus a left icon and distinct
                // normal and selected colors.
                DrawerMenuItemDto section = (DrawerMenuItemDto) getMenu(position);

                ItemViewHolder holder = (ItemViewHolder) v.getTag();

                if (holder == null) {
                    holder = new ItemViewHolder();
                    holder.label = (CustomTextView) v.findViewById(R.id.tv_label);
                    holder.container = (ViewGroup) v.findViewById(R.id.vg_parent);

                    holder.separator = v.findViewById(R.id.v_separator);
                    holder.rightIcon = (ImageView) v.findViewById(R.id.iv_right_icon);
                    holder.icon = (ImageView) v.findViewById(R.id.iv_icon);


                    v.setTag(holder);
                }

                holder.label.setGravity(ViewStyles.parseAlignment(StyleManager.getInstance().getValue("ui.menu.section.text.alignment")));

                holder.label.setText(section.getSubtitle());

                int normal_color = StyleManager.getInstance().getColor("ui.menu.section.text.color");
                int selected_color = StyleManager.getInstance().getColor("ui.menu.section.text.selected.color");


                // Unlike group labels, item labels get separate normal and selected colors inside
                // one state list.
                ColorStateList colorList = ViewStyles.createTextColorList(normal_color, selected_color);
                holder.label.setTextColor(colorList);

                int background_color = StyleManager.getInstance().getNavigationColor(section.getTitle(), "ui.menu.section.background.color");
                int selected_background_color = StyleManager.getInstance().getNavigationColor(section.getTitle(), "ui.menu.section.selected.background.color");


                ColorDrawable pressedColor = new ColorDrawable(selected_background_color);

                // The checkable selector switches between the normal and selected background
                // colors according to view state.
                StateListDrawable selector = ViewStyles.createCheckableSelector(new ColorDrawable(background_color), pressedColor);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.container.setBackground(selector);
                } else {
                    holder.container.setBackgroundDrawable(selector);
                }

                if (selectedPosition != -1 && selectedPosition == position) {
                    // For the selected row, a plain color replaces the selector set just above, so
                    // the highlight stays whatever the state. This call must come after the
                    // selector assignment. Other rows keep the selector.
                    holder.container.setBackgroundColor(selected_background_color);



                    if (FontRegistry.getInstance().getFont(FontRegistry.selectedItemFont) != null) {
                        holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.selectedItemFont));
                    } else {
                        holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().getValue("ui.menu.section.text.selected.style")));
                    }
                } else {


                    if (FontRegistry.getInstance().getFont(FontRegistry.itemFont) != null) {
                        holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.itemFont));
                    } else {
                        holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().getValue("ui.menu.section.text.style")));
                    }
                }


                //icona a sinistra

                String iconLeftString = StyleManager.getInstance().getGroupValue(section.getTitle(), "ui.menu.section.lefticon.tablet");
                int iconLeftResId = -1;

                if (iconLeftString != null) {
                    // The name is lowercased with the default locale before lookup, so a
                    // configured "Home" finds a drawable named "home". The right-icon name below
                    // is looked up unchanged.
                    iconLeftResId = context.getResources().getIdentifier(iconLeftString.toLowerCase(Locale.getDefault()), "drawable", context.getPackageName());
                }

                // A test of > 0 covers both the -1 "not configured" case and 0 from a failed
                // lookup.
                if (iconLeftResId > 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(iconLeftResId);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }



                // The right icon comes from one key shared by all items, not from the item's
                // title.
                String iconRightString = StyleManager.getInstance().getValue(sectionIconKey);
                int iconResId = -1;

                if (iconRightString != null) {
                    iconResId = context.getResources().getIdentifier(iconRightString, "drawable", context.getPackageName());
                }

                if (iconResId == 0 || iconResId == -1) {
                    holder.rightIcon.setVisibility(View.GONE);
                } else {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setImageResource(iconResId);
                }

                // Separator color is looked up per item title, like the background colors.
                int separatorColor = StyleManager.getInstance().getNavigationColor(section.getTitle(), "ui.menu.section.separator.color");
                holder.separator.setBackgroundColor(separatorColor);


            }

        } catch (ClassCastException e) {

        }

        return v;
    }

    @Override
    public int getItemViewType(int position) {

        // isItem is checked first, so a menu flagged as both item and group renders as an item.
        IDrawerMenu menu = getMenu(position);

        if (menu.isItem()) return 1;
        if (menu.isGroup()) return 0;
        return -1;
    }
    @Override
    public void setFilteredMenus(List<IDrawerMenu> filteredMenus) {
        // Only the reference is stored. No redraw follows, and the visible rows still come from
        // menus.
        this.filteredMenus = filteredMenus;
    }

    @Override
    public int indexOfMenu(String title) {

        // Returns the first case-insensitive title match as a filtered-list index, or -1. For
        // example, titles ["News","Sport"] searched with "sport" give 1.
        for (int i = 0; i < filteredMenus.size(); i++) {
            if (filteredMenus.get(i).getTitle().equalsIgnoreCase(title))
                return i;
        }

        return -1;
    }

    @Override
    public int toMenuIndex(int index) {

        // index must lie within filteredMenus. The entry is matched back to menus by
        // case-insensitive title, and the first match wins. If nothing matches, 0 is returned,
        // which cannot be told apart from a real match on the first entry.
        IDrawerMenu menu = filteredMenus.get(index);

        for (int i = 0; i < menus.size(); i++) {
            if (menu.getTitle().equalsIgnoreCase(menus.get(i).getTitle()))
                return i;
        }

        return 0;
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        // -1 means nothing is selected, as the checks in getView expect. notifyDataSetChanged
        // rebinds every row, so the old row loses its highlight.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Views cached for an item row. Only items have the left icon.
     */
    public static class ItemViewHolder {
        public ViewGroup container;
        public CustomTextView label;
        public ImageView rightIcon;
        public ImageView icon;
        public View separator;
    }

    /**
     * Views cached for a group header row, which has no left icon.
     */
    public static class GroupViewHolder {
        public ViewGroup container;
        public CustomTextView label;
        public ImageView rightIcon;
        public View separator;
    }

}
