/*
 * Base fragment whose host FragmentActivityMDScan builds and refreshes the options menu;
 * optionsMenu keeps the menu once the host has built it, and stays null otherwise.
 */
package com.zenvetec.jetscanlite;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class MDScanFragment extends Fragment implements MenuSource {

	Menu optionsMenu = null;

	protected void superOnCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Under any other activity, no menu is built and optionsMenu stays null.
		if (!(getActivity() instanceof FragmentActivityMDScan)) return;

		((FragmentActivityMDScan)getActivity()).onCreateFragmentOptionMenu(this, menu, inflater);
		optionsMenu = menu;
	}
	
	/**
	 * A null activity, once detached, is skipped, but the cast still requires the host to be a
	 * FragmentActivityMDScan.
	 */
	protected void superUpdateMenu() {
		FragmentActivityMDScan a = (FragmentActivityMDScan) getActivity();
		if (a != null)			
			a.updateMenu();			
	}
	
}
