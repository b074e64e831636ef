/*
 * Binds a mixed list of drawer menu entries to two row layouts, one for groups and one for single
 * items, and styles each row from StyleManager keys and FontRegistry fonts. getItemViewType picks,
 * for each position, the layout that getView inflates and the holder it fills. Holders are stored
 * as view tags, so recycled rows skip the view lookups. The list shown is menus, while a second
 * list, filteredMenus, is searched only by indexOfMenu and toMenuIndex to translate positions
 * between the two. setSelectedPosition stores the highlighted row and redraws the list, and
 * getView reads that value to choose the selected or the normal style.
 */
package com.belnodex.platform.drawer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.rcs.oggi.R;
import com.belnodex.platform.conf.FontRegistry;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.model.dto.drawer.DrawerMenuGroupDto;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.ui.style2.ViewStyles;
import com.belnodex.platform.util.DeviceUtils;

import java.util.List;

/**
 * Adapter di una lista di menu mostrato nel drawer. <br />
 * Questa classe permette di inserire, oltre a elementi, anche dei gruppi.
 */
public class DrawerMenuAdapter extends BaseAdapter {
	protected Context context;

	/**
	 * The list the drawer actually shows; getCount, getItem and getItemViewType all index into it.
	 */
	protected List<IDrawerMenu> menus;

	/**
	 * Stays null until setFilteredMenus is called, so indexOfMenu and toMenuIndex need that call
	 * first.
	 */
	protected List<IDrawerMenu> filteredMenus;

	/**
	 * Index into menus of the highlighted row; -1 means no row is highlighted.
	 */
	protected int selectedPosition = -1;

	protected String sectionIconKey;

	protected String groupIconKey;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            current {@link Context}
	 * @param menus
	 *            {@link List}
	 */
	public DrawerMenuAdapter(final Context context, final List<IDrawerMenu> menus) {
		this.context = context;
		this.menus = menus;
		// The tablet check runs only here, so both icon keys stay fixed for this adapter's
		// lifetime.
		sectionIconKey = DeviceUtils.isTablet(context) ? "ui.menu.section.righticon.tablet"
				: "ui.menu.section.righticon.smartphone";
		groupIconKey = DeviceUtils.isTablet(context) ? "ui.menu.group.righticon.tablet"
				: "ui.menu.group.righticon.smartphone";
	}

	/**
	 * Get a menu in the provided position.
	 * 
	 * @param position
	 *            the position of the menu
	 * @return {@link IDrawerMenu}
	 */
	public IDrawerMenu getMenu(final int position) {
		return menus.get(position);
	}

	@Override
	public int getCount() {
		return menus.size();
	}

	@Override
	public Object getItem(final int position) {
		return getMenu(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final int viewType = getItemViewType(position);
		try {

			// A recycled view is reused as it is; because getViewTypeCount and getItemViewType
			// separate the two layouts, the list passes back only a view of the same type.
			if (view == null) {
				if (viewType == 0) {
					view = LayoutInflater.from(context).inflate(R.layout.item_list_drawer_menu_group, parent, false);
				} else if (viewType == 1) {
					view = LayoutInflater.from(context).inflate(R.layout.item_list_drawer_menu_item, parent, false);
				}
			}

			if (viewType == 0) {
				final DrawerMenuGroupDto groupDto = (DrawerMenuGroupDto) getMenu(position);
				// A holder is created only on the first bind of a freshly inflated view and is
				// then kept as its tag, so later binds skip findViewById.
				GroupViewHolder holder = (GroupViewHolder) view.getTag();
				if (holder == null) {
					holder = new GroupViewHolder();
					holder.label = (CustomTextView) view.findViewById(R.id.tv_label);
					holder.container = (ViewGroup) view.findViewById(R.id.vg_parent);
					holder.separator = view.findViewById(R.id.v_separator);
					holder.rightIcon = (ImageView) view.findViewById(R.id.iv_right_icon);
					view.setTag(holder);
				}

				// set title testo del gruppo
				holder.label.setGravity(ViewStyles.parseAlignment(StyleManager.getInstance().getValue("ui.menu.group.text.alignment")));
				holder.label.setText(groupDto.getSubtitle());
				final int textColor = StyleManager.getInstance().getColor("ui.menu.group.text.color");
				// Groups pass the same color for both states, so the group label keeps its color
				// when selected.
				holder.label.setTextColor(ViewStyles.createTextColorList(textColor, textColor));

				// setta sfondo del gruppo
				final int backgroundColor = StyleManager.getInstance().getGroupColor(groupDto.getTitle(),
						"ui.menu.group.background.color");
				// Two drawables of the same color make the pressed state look the same as the
				// normal one; a separate instance goes to each state.
				final ColorDrawable cd1 = new ColorDrawable(backgroundColor);
				final ColorDrawable cd2 = new ColorDrawable(backgroundColor);
				final StateListDrawable sld = ViewStyles.createPressedSelector(cd1, cd2);
				// setBackground exists from API 16 (Jelly Bean); older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.container.setBackground(sld);
				} else {
					holder.container.setBackgroundDrawable(sld);
				}
				// setta colore divisorio del gruppo
				final int separatorColor = StyleManager.getInstance().getGroupColor(groupDto.getTitle(),
						"ui.menu.group.separator.color");
				holder.separator.setBackgroundColor(separatorColor);
				final String rightIconResIdentifier = StyleManager.getInstance().getValue(groupIconKey);
				// -1 marks a style value that is absent, while getIdentifier returns 0 for a name
				// with no matching drawable; either case hides the icon, so a value naming no
				// drawable gives 0 and GONE.
				int rightIconResId = -1;
				if (rightIconResIdentifier != null) {
					rightIconResId = context.getResources().getIdentifier(rightIconResIdentifier, "drawable", context.getPackageName());
				}
				if (rightIconResId == 0 || rightIconResId == -1) {
					holder.rightIcon.setVisibility(View.GONE);
				} else {
					holder.rightIcon.setVisibility(View.VISIBLE);
					holder.rightIcon.setImageResource(rightIconResId);
				}
				// Selected styling applies only when this row's position equals selectedPosition;
				// a registered font takes precedence over the typeface style read from the style
				// key.
				if (selectedPosition != -1 && selectedPosition == position) {
					if (FontRegistry.getInstance().getFont(FontRegistry.selectedGroupFont) != null) {
						holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.selectedGroupFont));
					} else {
						holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().
								getValue("ui.menu.group.text.selected.style")));

					}
				} else {
					if (FontRegistry.getInstance().getFont(FontRegistry.groupFont) != null) {
						holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.groupFont));
					} else {
						holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance()
								.getValue("ui.menu.group.text.style")));
					}
				}
			} else if (viewType == 1) {
				final DrawerMenuItemDto menu = (DrawerMenuItemDto) getMenu(position);
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				if (holder == null) {
					holder = new ItemViewHolder();
					holder.label = (CustomTextView) view.findViewById(R.id.tv_label);
					holder.container = (ViewGroup) view.findViewById(R.id.vg_parent);
					holder.separator = view.findViewById(R.id.v_separator);
					holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
					holder.rightIcon = (ImageView) view.findViewById(R.id.iv_right_icon);
					view.setTag(holder);
				}
				// set title testo della singola voce
				holder.label.setGravity(ViewStyles.parseAlignment(StyleManager.getInstance().getValue("ui.menu.section.text.alignment")));
				holder.label.setText(menu.getSubtitle());
				final int textColor = StyleManager.getInstance().getColor("ui.menu.section.text.color");
				final int selectedTextColor = StyleManager.getInstance().getColor("ui.menu.section.text.selected.color");
				// Items get distinct normal and selected colors, so the label follows the row's
				// checked state.
				holder.label.setTextColor(ViewStyles.createTextColorList(textColor, selectedTextColor));

				final int backgroundColor = StyleManager.getInstance().getNavigationColor(menu.getTitle(),
						"ui.menu.section.background.color");
				final int selectedColor = StyleManager.getInstance().getNavigationColor(menu.getTitle(),
						"ui.menu.section.selected.background.color");
				final ColorDrawable checkedImage = new ColorDrawable(selectedColor);
				final ColorDrawable uncheckedImage = new ColorDrawable(backgroundColor);
				// The checkable selector shows selectedColor when the row is checked and
				// backgroundColor otherwise.
				final StateListDrawable sld = ViewStyles.createCheckableSelector(uncheckedImage, checkedImage);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.container.setBackground(sld);
				} else {
					holder.container.setBackgroundDrawable(sld);
				}

				if (selectedPosition != -1 && selectedPosition == position) {
					// For the highlighted row, this plain color replaces the selector set just
					// above, so the row shows selectedColor whatever its checked state; if the two
					// steps were swapped, the selector would overwrite it.
					holder.container.setBackgroundColor(selectedColor);
					if (FontRegistry.getInstance().getFont(FontRegistry.selectedItemFont) != null) {
						holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.selectedItemFont));
					} else {
						holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance()
								.getValue("ui.menu.section.text.selected.style")));
					}

				} else {
					if (FontRegistry.getInstance().getFont(FontRegistry.itemFont) != null) {
						holder.label.setFont(FontRegistry.getInstance().getFont(FontRegistry.itemFont));
					} else {
						holder.label.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance()
								.getValue("ui.menu.section.text.style")));
					}
				}
				// Icon visibility is decided from whatever drawable the image view holds right
				// after this call returns.
				StyleManager.getInstance().loadGradientIntoView(menu.getTitle(),
						"ui.menu.section.icon.url", "ui.menu.section.selected.icon.url", holder.icon);
				if (holder.icon.getDrawable() == null) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.VISIBLE);
				}

				final String rightIconResIdentifier = StyleManager.getInstance().getValue(sectionIconKey);
				int rightIconResId = -1;
				if (rightIconResIdentifier != null) {
					rightIconResId = context.getResources().getIdentifier(rightIconResIdentifier, "drawable", context.getPackageName());
				}
				if (rightIconResId == 0 || rightIconResId == -1) {
					holder.rightIcon.setVisibility(View.GONE);
				} else {
					holder.rightIcon.setVisibility(View.VISIBLE);
					holder.rightIcon.setImageResource(rightIconResId);
				}

				final int separatorColor = StyleManager.getInstance().getNavigationColor(menu.getTitle(),
						"ui.menu.section.separator.color");
				holder.separator.setBackgroundColor(separatorColor);
			}
		} catch (final ClassCastException e) {
		}
		// If a cast to the group or item type fails, the ClassCastException is caught and the view
		// is returned with the binding done so far.
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// un tipo per i gruppi e uno per le singole voci
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		final IDrawerMenu menu = getMenu(position);
		// isItem is tested first, so an entry that reports both item and group uses the item
		// layout; an entry that reports neither gets -1, which matches neither branch in getView.
		if (menu.isItem()) { return 1; }
		if (menu.isGroup()) { return 0; }
		return -1;
	}

	/**
	 * Sets a new list of menus to the adapter
	 * 
	 * @param menus
	 *            the list of menus to set
	 */
	public void setMenus(final List<IDrawerMenu> menus) {
		// Unlike setSelectedPosition, this does not call notifyDataSetChanged, so the caller must
		// trigger the refresh for the list to redraw.
		this.menus = menus;
	}

	/**
	 * Sets a new list of filtered menus to the adapter
	 * 
	 * @param menus
	 *            the list of filtered menus to set
	 */
	public void setFilteredMenus(final List<IDrawerMenu> menus) {
		this.filteredMenus = menus;
	}

	/**
	 * Searches filteredMenus, not the shown list, comparing titles without regard to case and
	 * returning the first match or -1.
	 */
	public int indexOfMenu(final String title) {
		for (int i = 0; i < filteredMenus.size(); i++) {
			if (filteredMenus.get(i).getTitle().equalsIgnoreCase(title)) { return i; }
		}
		return -1;
	}

	/**
	 * Dato un indice dei menus filtrata, ritorna l'indice relativo nella lista menu
	 * 
	 * @param filteredListMenuIndex
	 *            indice nella lista filtrata
	 * @return indice nella lista menu, 0 se non trovato
	 */
	public int toMenuIndex(final int filteredListMenuIndex) {
		// Example: with filteredMenus [Sport] and menus [Home, Sport], index 0 maps to 1. Because
		// the fallback is 0, a title missing from menus gives the same result as a match on the
		// first entry. An index outside filteredMenus makes List.get throw.
		final IDrawerMenu selectedMenu = filteredMenus.get(filteredListMenuIndex);
		for (int i = 0; i < menus.size(); i++) {
			if (selectedMenu.getTitle().equalsIgnoreCase(menus.get(i).getTitle())) { return i; }
		}
		return 0;
	}

	/**
	 * Sets the selected position
	 * 
	 * @param position
	 *            the position selected
	 */
	public void setSelectedPosition(final int position) {
		selectedPosition = position;
		// Redraws all rows, so the previously highlighted row drops its selected style and the new
		// one takes it on.
		notifyDataSetChanged();
	}

	/**
	 * Interna. Contiene l'holder di un elemento
	 * 
	 */
	public static class ItemViewHolder {
		/**
		 * Filled once for each inflated item view and kept as its tag; only item rows carry the
		 * left icon.
		 */
		public CustomTextView label;
		public ViewGroup container;
		public View separator;
		public ImageView icon;
		public ImageView rightIcon;
	}

	/**
	 * Interna. Contiene l'holder di un gruppo
	 * 
	 */
	public static class GroupViewHolder {
		/**
		 * The group counterpart of ItemViewHolder, without a left icon.
		 */
		public CustomTextView label;
		public ViewGroup container;
		public View separator;
		public ImageView rightIcon;
	}

}
