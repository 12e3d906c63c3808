/*
 * ListFragment counterpart of MDScanFragment: it lets the host FragmentActivityMDScan build the
 * options menu, and optionsMenu holds that menu once built.
 */
package com.zenvetec.jetscanlite;

import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class MDScanListFragment extends ListFragment implements MenuSource {

	Menu optionsMenu = null;

	protected void superOnCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Under any other activity, optionsMenu stays null.
		if (!(getActivity() instanceof FragmentActivityMDScan)) return;
		
		((FragmentActivityMDScan)getActivity()).onCreateFragmentOptionMenu(this, menu, inflater);
		optionsMenu = menu;
	}
	
	/**
	 * The cast has no null check, so this must only run while attached to a
	 * FragmentActivityMDScan.
	 */
	protected void superUpdateMenu() {
			((FragmentActivityMDScan)getActivity()).updateMenu();			
	}
	
}
