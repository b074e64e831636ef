/*
 * Click handler for one archive row: it reads the item's issue, product, download status and
 * whether a page number is present. On click it shows a themed popup menu whose layout depends on
 * that status. Menu choices resume or delete the download through ArchiveManager and refresh the
 * row in the IssueAdapter. Reflection into PopupMenu internals forces icons on and moves the shown
 * popup left by its own width. If the icon step fails, the plain menu is shown instead.
 */
package it.rcs.verticali.menu;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.lansano.archive.ArchiveManager;
import com.lansano.archive.ArchiveManager.DownloadStatus;

import it.rcs.oggi.R;
import it.rcs.verticali.adapter.IssueAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * 
 * Custom ClickListener for the download info menu.<br/>
 * Creates and shows a menu for the selected item.
 * 
 */
public class DownloadMenuClickListener implements View.OnClickListener {

	private static final String TAG = DownloadMenuClickListener.class.getSimpleName();
	
	private String issueName;
	private String productName;
	private int pageNumber;
	private DownloadStatus status;
	private boolean isWholeIssue;
	private IssueAdapter adapter;
	private int index;

	public DownloadMenuClickListener( IssueAdapter adapter, Hashtable archiveItem, int index) {
		this.issueName = (String) archiveItem.get("issueName");
		this.productName = (String) archiveItem.get("productName");
		this.status = ArchiveManager.parseStatus((String) archiveItem.get("status"));
		// An item without a "pageNumber" key counts as a whole issue; otherwise the page number is
		// read and must be an Integer.
		this.isWholeIssue = !archiveItem.containsKey("pageNumber");
		if(!isWholeIssue) {
			this.pageNumber = (Integer) archiveItem.get("pageNumber");
		}
		this.adapter = adapter;
		this.index = index;
	}

	@Override
	public void onClick(final View v) {
		Context wrapper = new ContextThemeWrapper(v.getContext(), R.style.MyPopupMenu);
		final PopupMenu menu = new PopupMenu(wrapper, v) {

		};

		// Error, pause and any status not listed get the pause menu. Only done items get a done
		// menu, with the small variant for single pages.
		switch(status) {

		case DownloadStatusType_error:
		case DownloadStatusType_pause:
			menu.inflate(R.menu.menu_item_archive_pause);
			break;
		case DownloadStatusType_done:
			if(isWholeIssue) {
				menu.inflate(R.menu.menu_item_archive_done);
			}
			else {
				menu.inflate(R.menu.menu_item_small_archive_done);
			}
			break;
		default:
			menu.inflate(R.menu.menu_item_archive_pause);
			break;
		}

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ArchiveManager archive = ArchiveManager.instance;
				// Without an ArchiveManager instance, the click is left unhandled and the row is
				// not refreshed.
				if (archive == null) {
					return false;
				}
				if (item.getItemId() == R.id.archive_menu_resume) {
					// back on the ready list: the download pump takes it up again
					archive.setStatusFor(issueName, productName, "play");
				} else if (item.getItemId() == R.id.archive_menu_delete) {
					archive.deleteProduct(issueName, productName);
					adapter.getListener().onIssueDeleted();
				}
				// Any other item id also reaches here, so the row is redrawn and the click is
				// reported as handled.
				adapter.notifyItemChanged(index);
				return true;
			}
		});

		// reach the internal menu helper by reflection to force item icons to show
		Object mMenuHelper;
		try {
			Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
			fMenuHelper.setAccessible(true);
			mMenuHelper = fMenuHelper.get(menu);
			Class[] param = new Class[1];
			param[0] = boolean.class;
			mMenuHelper.getClass().getDeclaredMethod("setForceShowIcon", param).invoke(mMenuHelper, true);
		} catch (Exception e) {
			Log.w(TAG, "error forcing menu icons to show", e);

			// Falls back to showing the menu without forced icons and skips the offset step, which
			// needs mMenuHelper.
			menu.show();
			return;
		}

		menu.show();

		// shift the shown popup to the left by its own width
		try {
			// Reads the helper's own mPopup, takes its width and shows it again with that width as
			// a negative horizontal offset; for example, a width of 300 gives an offset of -300. A
			// failure here is only logged, and the menu stays where it first appeared.
			Field mPopup = mMenuHelper.getClass().getDeclaredField("mPopup");
			mPopup.setAccessible(true);
			Object menuPopupHelper = mPopup.get(mMenuHelper);
			Class[] param = new Class[1];
			param[0] = int.class;
			Class<?> classPopupHelper = menuPopupHelper.getClass();
			Method getWidth = classPopupHelper.getDeclaredMethod("getWidth");
			int width = (Integer) getWidth.invoke(menuPopupHelper);
			Method setHorizontalOffset = classPopupHelper.getDeclaredMethod("setHorizontalOffset", param);
			//negative
			setHorizontalOffset.invoke(menuPopupHelper, -width);
			Method show = classPopupHelper.getDeclaredMethod("show");
			show.invoke(menuPopupHelper);
		} catch (Exception e) {
			Log.w(TAG, "Unable to force offset", e);
		}

	}

}
