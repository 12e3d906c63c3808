/*
 * Inflates a menu resource and can then promote items to always appear on the action bar.
 * forceVisible walks the top-level items in order and skips hidden ones, as well as items whose
 * group ID matches a hidden item's ID. It counts every remaining item that requests or requires an
 * action button.
 */
package com.zenvetec.jetscanlite;

import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class EnhancedMenuInflater {
	public static void forceVisible(Menu menu) {
		int cntVisibleActionItems = 0;
		int N = menu.size();
		MenuItem item;
		for (int i = 0; i < N; i++) {
			item = menu.getItem(i);
			if (item.isVisible()) {
				int group = item.getGroupId();
				if (group != 0 ) {
                    MenuItem mi = menu.findItem(group);
                    if (mi != null && ! mi.isVisible()) {
                        continue;
                    }
				}
				if (((MenuItemImpl) item).requestsActionButton()
						|| ((MenuItemImpl) item).requiresActionButton()) {
					cntVisibleActionItems++;
				}
				// Only requesting items are promoted while the count is at most 4. For example, if
				// the fifth counted item merely requests a button, it is left as it was.
				if (((MenuItemImpl) item).requestsActionButton()
						&& (cntVisibleActionItems<=4)) {
					((MenuItemImpl) item)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}
	}

	public static void inflate(MenuInflater inflater, int id, Menu menu, boolean force) {
		inflater.inflate(id, menu);
		if (force) forceVisible(menu);
	}


}
