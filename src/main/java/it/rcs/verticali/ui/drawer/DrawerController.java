package it.rcs.verticali.ui.drawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.credentials.Credentials;
import com.belnodex.platform.errors.StorageException;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import it.rcs.oggi.R;
import it.rcs.verticali.activity.VideoCallback;
import it.rcs.verticali.adapter.DrawerMenuAdapter;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.application.SubscriptionManager;
import it.rcs.verticali.drawer.DrawerMenuBuilder;
import it.rcs.verticali.ui.customview.VerticaliDeGuestHeaderDrawer;
import it.rcs.verticali.ui.customview.VerticaliDeUserFooterDrawer;
import it.rcs.verticali.ui.customview.VerticaliDeUserHeaderDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the drawer views and menu adapter. After detach, the views stay referenced, but methods
 * guarded by isAttached do nothing.
 */
public class DrawerController{
		
	private DrawerLayout	 				drawerLayout;
	private ViewGroup	 					drawerContainer;
    private ListView 						drawerList;
    private DrawerMenuAdapter 				adapter;
    private int								selectedPosition; 
    private View.OnClickListener            footerClickListener;
    
    private VerticaliDeGuestHeaderDrawer 	guestHeader;
    private VerticaliDeUserHeaderDrawer		userHeader;
    private VerticaliDeUserFooterDrawer		userFooter;

    // attached host activity
    private Activity 						activity;
    private VideoCallback					hostActivity;


	private StorageManager					credentialsManager = (StorageManager)AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
	private LogManager 						logManager = (LogManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");

	private SubscriptionManager runaManager = (SubscriptionManager) VerticaliDEApplication.getInstance().getManagers().getManager("verticaliDeRuna4Manager");
	

	/**
	 * 
	 * get the actual known state of the drawer selection
	 * 
	 * @return the last selected position
	 */
	public int getSelectedPosition(){
		return selectedPosition;
	}

	public void setFooterClickListener(View.OnClickListener listener) {
		this.footerClickListener = listener;
	}
	
	/**
	 * 
	 * Make a hook to host 
	 * 
	 * @param activity the host activity
	 */
	public void setActivity(Activity activity){
		// The activity must implement VideoCallback, or this cast throws ClassCastException.
		this.hostActivity = (VideoCallback) activity;
		this.activity = activity;

	}

	/**
	 * Gets drawer ready for use
	 * 
	 * @param activity
	 */
	public void setupDrawer(Activity activity, boolean isActivityMain){
		
		drawerLayout    = (DrawerLayout) 	activity.findViewById(R.id.drawer_layout);
		drawerContainer = (ViewGroup) 		activity.findViewById(R.id.drawer_container);
		drawerList      = (ListView)  		activity.findViewById(R.id.left_drawer);
		
		guestHeader     = new VerticaliDeGuestHeaderDrawer(activity);
		guestHeader.setRegisterClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hostActivity.onOpenUrl("idRegistrationSection");
				drawerLayout.closeDrawer(drawerContainer);
			}
		});
		guestHeader.setLoginClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hostActivity.onOpenUrl("idLoginSection");
				drawerLayout.closeDrawer(drawerContainer);
			}
		});

		userHeader      = new VerticaliDeUserHeaderDrawer(activity);
		userFooter      = new VerticaliDeUserFooterDrawer(activity, 1);


		// The footer gets whatever listener is set at this point. Calling setFooterClickListener
		// afterwards does not reach this footer.
		userFooter.setClickListener(footerClickListener);
		
		/*
		 * The guest header and the footer are
		 * added only on the main activity
		 */
		if (isActivityMain) {
			// On other activities the list has no header or footer until refreshUserHeader adds
			// one.
			drawerList.addHeaderView(guestHeader);
			drawerList.addFooterView(userFooter);
		}
	}

	/**
	 *
	 * Builds the drawer menu and attaches it to the list of the activity.
	 *
	 * @param activity the activity to attach the new drawer.
     */
	public void loadMenu(Activity activity)
	{
		// look up the views not yet bound
		if(drawerLayout == null) {
			// hook the menu on new activity
			drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		}
		// Views bound earlier are kept; only the missing ones are looked up in this activity.
		if(drawerContainer == null)
			drawerContainer = (ViewGroup) 		activity.findViewById(R.id.drawer_container);
		if(drawerList == null)
			drawerList = (ListView)  		activity.findViewById(R.id.left_drawer);

		DrawerMenuBuilder menuBuilder = new DrawerMenuBuilder();
		
		StructureDto structure = PlatformState.getInstance().getStructure();

		// Contains only visible sections that belong to a group.
		List<IDrawerMenu> drawerMenu = menuBuilder
				.setSections(structure.getSections())
				.setGroups(structure.getGroups())
				.buildMenu();
			
		/*
		 * build items for the sections shown on menu and swipe
		 */
		ArrayList<IDrawerMenu> drawerSections = buildSectionItems(structure.getSections());
		
		// Section items include every section flagged for both menu and swipe, regardless of
		// visibility or date range.
		adapter = new DrawerMenuAdapter(activity, drawerMenu);
		adapter.setFilteredMenus(drawerSections);
		
		drawerList.setAdapter(adapter);

		// default to first selected
		if (drawerList.getAdapter().getCount() > 0) {
			// The count comes from the list's adapter, which includes header and footer views when
			// present, so it can be positive with an empty menu.
			selectedPosition = 0;
			adapter.setSelectedPosition(selectedPosition);
		}
	}
	
	private ArrayList<IDrawerMenu> buildSectionItems(
			List<SectionDto> structSections) {
		
		ArrayList<IDrawerMenu> items = new ArrayList<IDrawerMenu>();
		
		for(SectionDto section: structSections) {
			// Both flags are required. The title holds the section id and the subtitle the display
			// title, as in DrawerMenuBuilder.
			if(section.isShowOnMenu() && section.isShowOnSwipe()) {

				DrawerMenuItemDto item = new DrawerMenuItemDto();
				item.setTitle(section.getId());
				item.setSubtitle(section.getSectionTitle());
				items.add(item);
			}
		}
		
		return items;
	}
	
	public void selectItem(int position) {
		adapter.setSelectedPosition(position);
	}
	
	
	public IDrawerMenu getItem(int position) {
		return adapter.getMenu(position);
	}
	
	
	public int findPositionById(String sectionId) {
		return adapter.indexOfMenu(sectionId);
	}
	
	
	public int translatePosition(int position) {
		return adapter.toMenuIndex(position);
	}

	/**
	 * 
	 * remove attached references
	 * 
	 */
	public void detach(){
		// Clears only the activity references; the views and adapter stay referenced.
		hostActivity = null;
		activity = null;
	}

	/**
	 * 
	 * set the click listener for the menu
	 * 
	 * @param clickListener
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener clickListener) {
		if(isAttached())
			drawerList.setOnItemClickListener(clickListener);
	}

	/**
	 *
	 * stores the selected position while attached
	 *
	 * @param selectedPosition
	 */
	public void setSelectedPosition(int selectedPosition) {
		// Ignored while detached, so the stored position keeps its last attached value.
		if(isAttached())
			this.selectedPosition = selectedPosition;
	}

	/**
	 * 
	 * updates supplied status in drawer subtitle
	 * 
	 * @param status
	 */
	public void updateSubscriptionStatus(String status){
		// The user header is updated even when it is not currently in the list.
		if(isAttached())
			userHeader.setSubscriptionStatus(status);
	}

	/**
	 * 
	 * check if detached
	 * 
	 * @return true of the host activity is still present
	 */
	private boolean isAttached() {return activity != null;} ;

	/**
	 *
	 * Update the user header status, reflecting current user credentials & subscriptions.
	 *
	 * @return true if the user header is shown
	 */
	public boolean refreshUserHeader() {
		if (!isAttached()) return false;
		boolean retVal = false;

		try {
			com.belnodex.platform.drawer.DrawerMenuAdapter realAdapter = null;
			// With headers or footers, ListView wraps the adapter in a HeaderViewListAdapter, so
			// the real adapter is unwrapped here.
			if ( drawerList.getAdapter() instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter myAdapter = (HeaderViewListAdapter) drawerList.getAdapter();
				if ( myAdapter != null) {
					realAdapter = (com.belnodex.platform.drawer.DrawerMenuAdapter) myAdapter.getWrappedAdapter();
				}
			}
			else if ( drawerList.getAdapter() instanceof com.belnodex.platform.drawer.DrawerMenuAdapter) {
				realAdapter = (com.belnodex.platform.drawer.DrawerMenuAdapter) drawerList.getAdapter();
			}

			if (realAdapter!=null) {
				// Read before any header is removed, so a StorageException here leaves the headers
				// as they were.
				Credentials credentials = credentialsManager.getEntry();

				// Both are removed first so that exactly one header, matching the login state, is
				// added back.
				drawerList.removeHeaderView(guestHeader);
				drawerList.removeHeaderView(userHeader);

				if (credentials == null) {
					// drawerListView could had got his adapter dropped. redo it if we return w/ catch
					try {
						// On older Android versions, addHeaderView after setAdapter throws
						// IllegalStateException. Clearing and resetting the adapter lets the
						// header be added.
						drawerList.addHeaderView(guestHeader);
					}
					catch (IllegalStateException e) {
						drawerList.setAdapter(null);
						drawerList.addHeaderView(guestHeader);
						drawerList.setAdapter(adapter);
					}
				} else {
					try {
						drawerList.addHeaderView(userHeader);
					} catch (IllegalStateException e) {
						// drawerListView got his adapter dropped
						drawerList.setAdapter(null);
						drawerList.addHeaderView(userHeader);
						drawerList.setAdapter(adapter);
					}

					// A StorageException from here on leaves the user header added, but returns
					// false and skips notifyDataSetChanged.
					userHeader.setUsername(credentialsManager.getString("name") + " " +
							credentialsManager.getString("surname"));

					if (runaManager.hasValidSubscription()) {
						userHeader.setSubscriptionStatus(activity.getString(R.string.header_menu_active_subscription));
					}
					else {
						userHeader.setSubscriptionStatus(activity.getString(R.string.header_menu_expired_subscription));
					}

					// True only when the logged-in header is shown.
					retVal = true;
				}
				realAdapter.notifyDataSetChanged();
			}
		} catch (StorageException e) {
			logManager.logException("TAG_PRODUCT", e);
		}

        return retVal;
	} //refreshUserHeader
	
	public int getItemCount(){
		// Counts header and footer views as well as menu items.
		return drawerList.getCount();
	}

	/**
	 *
	 * Check if user logged in
	 *
	 * @return true if credentials are stored
	 */
	public boolean isLoggedIn() {
		boolean retVal = false;
		try {
			// A storage failure is logged and reported as logged out.
			retVal =	(credentialsManager.getEntry() != null);
		} catch (StorageException e) {
			logManager.logException("TAG_PRODUCT", e);
		}
		return retVal;
	}
	
	public void refreshMenu(){
		
		// Does nothing until loadMenu has created the adapter.
		if(adapter != null){
			
			DrawerMenuBuilder menuBuilder = new DrawerMenuBuilder();
			
			StructureDto structure = PlatformState.getInstance().getStructure();

			List<IDrawerMenu> drawerMenu = menuBuilder
					.setSections(structure.getSections())
					.setGroups(structure.getGroups())
					.buildMenu();
				
			/*
			 * build items for the sections shown on menu and swipe
			 */
			ArrayList<IDrawerMenu> drawerSections = buildSectionItems(structure.getSections());
			
			// Both lists are set before a single notifyDataSetChanged, and the selection then
			// resets to 0 as in loadMenu.
			adapter.setFilteredMenus(drawerSections);
			adapter.setMenus(drawerMenu);
			
			adapter.notifyDataSetChanged();
			
			// default to first selected
			if (drawerList.getAdapter().getCount() > 0) {
				selectedPosition = 0;
				adapter.setSelectedPosition(selectedPosition);
			}
		}
	}

}
