package com.belnodex.platform.activity;

import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.fragment.dialog.LoadingDialogFragment;
import com.belnodex.platform.navigation.NavigationListener;

import it.rcs.oggi.R;

/**
 * Base of the main screen: the drawer of its layout (drawer_layout), the fragments of its content,
 * the loading dialog, and the action bar and drawer menu that the app sets up.
 */
public abstract class DrawerActivity extends AppCompatActivity implements NavigationListener {

	/**
	 * Created as the activity is constructed on the main thread, so it posts to the main looper.
	 */
	protected Handler handler = new Handler();

	/**
	 * Resolved when the activity object is built; Android creates activities only after
	 * AppContext.onCreate has set the instance and filled the registry.
	 */
	private NavigationManager fragmentNavigator = (NavigationManager) AppContext
			.getInstance().getComponentRegistry()
			.getComponent("belnoDexPlatformNavigationManager");

	/**
	 * Styles the action bar.
	 */
	protected abstract void setupActionBar();

	/**
	 * Builds the drawer menu from the structure.
	 */
	protected abstract void setupDrawer();

	/**
	 * Refreshes the drawer menu.
	 */
	protected abstract void invalidateMenuAdapter();

	/**
	 * Valid only after setContentView with a layout holding drawer_layout. Before that it returns
	 * null, and lock, unlock and toggle would throw.
	 */
	private DrawerLayout getDrawerLayout() {
		return (DrawerLayout) findViewById(R.id.drawer_layout);
	}

	protected void lockDrawer() {
		getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	protected void unlockDrawer() {
		getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	protected void toggleDrawer() {
		DrawerLayout drawerLayout = getDrawerLayout();
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	protected void showLoadingDialog() {
		// The tag check keeps repeated calls from stacking a second loading dialog over the first.
		if (findFragmentByTag(LoadingDialogFragment.TAG) == null) {
			fragmentNavigator.showDialog(LoadingDialogFragment.newInstance(), LoadingDialogFragment.TAG, this);
		}
	}

	/**
	 * Does nothing when no fragment has the loading tag. dismissAllowingStateLoss does not throw
	 * after the activity's state has been saved.
	 */
	protected void dismissLoadingDialog() {
		Fragment dialog = findFragmentByTag(LoadingDialogFragment.TAG);
		// It goes even before its window is first drawn, as when a structure link fails at once.
		if (dialog != null) {
			((DialogFragment) dialog).dismissAllowingStateLoss();
		}
	}

	protected int addFragment(int containerId, Fragment fragment, String tag) {
		return fragmentNavigator.addFragment(containerId, fragment, tag, this);
	}

	protected int replaceFragment(int containerId, Fragment fragment, String tag) {
		return fragmentNavigator.replaceFragment(containerId, fragment, tag, this);
	}

	/**
	 * Unlike addFragment and replaceFragment, this goes to the activity's own fragment manager and
	 * records the replacement under the tag, so Back undoes it. The returned id is the back stack
	 * entry's.
	 */
	protected int replaceFragmentWithBackStack(int containerId, Fragment fragment, String tag) {
		return getSupportFragmentManager().beginTransaction()
				.replace(containerId, fragment, tag).addToBackStack(tag).commit();
	}

	protected Fragment findFragmentByTag(String tag) {
		return fragmentNavigator.findFragmentByTag(tag, this);
	}
}
