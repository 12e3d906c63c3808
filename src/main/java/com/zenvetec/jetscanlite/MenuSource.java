/*
 * Menu resource ids, menu refresh and command handling that a screen supplies.
 */
package com.zenvetec.jetscanlite;

import android.view.Menu;

public interface MenuSource
{
	public int getABarMenuID();
	public int getTBarMenuID();    
	public int getMenuID();
	public void updateMenu(Menu menu);
	public boolean processCommand(int id);
}
