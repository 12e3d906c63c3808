package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * An activity representing a list of folders. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link DocumentsActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link FoldersFragment} and the item details (if present) is a
 * {@link DocumentsFragment}.
 * <p>
 * This activity also implements the required
 * {@link FoldersFragment.Callbacks} interface to listen for item selections.
 */
public class FoldersActivity extends FragmentActivityMDScan implements
		FoldersFragment.Callbacks, ImageFileUtils.Callbacks, InAppData {

	/**
	 * Returns the billing helper matching Customization.PAYMENT. Because helpers are only created
	 * in two-pane mode, this returns null in single-pane mode.
	 */
	@Override
	public Object GetInAppData () {
		if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP)
			return googleInApp;
		else if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP)
			return samsungInApp;
		else 
			return null;
	}	

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	GoogleInapp googleInApp = null;

	SamsungInApp samsungInApp = null;

	@Override
	protected Intent navigateUP() {
		Intent upIntent = new Intent(this, MainActivity.class);
		return upIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout preference 0 selects the medium layout; any other value selects the large one.
		if (Prefs.getLayout(this) == 0)
			setContentView(R.layout.activity_folders_medium);
		else
			setContentView(R.layout.activity_folders_large);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (findViewById(R.id.folders_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((FoldersFragment) getSupportFragmentManager().findFragmentById(
					R.id.folders_fragment)).setActivateOnItemClick(true);
		}

		// Billing helpers are started only in two-pane mode. onDestroy stops only the helpers that
		// were actually created.
		if (mTwoPane && Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP) {

			googleInApp = new GoogleInapp();

			googleInApp.start(this);
		}

		if (mTwoPane && Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP) {
			samsungInApp = new SamsungInApp();
			samsungInApp.start(this);
		}

		return;
	}

	@Override
	protected String getHelpPage() {
		if (mTwoPane) {
			return "screen_folders_docs.html";
		} 
		else {
			return "screen_folders.html";
		}
	}

	/**
	 * Callback method from {@link FoldersFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("folder_id", id);
			DocumentsFragment fragment = new DocumentsFragment();
			fragment.setArguments(arguments);
			// replace keeps at most one documents fragment in the detail container.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.folders_detail_container, fragment).commit();

		} 
		else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, DocumentsActivity.class);
			detailIntent.putExtra("folder_id", id);
			// CLEAR_TOP reuses an existing DocumentsActivity in the back stack instead of stacking
			// another.
			detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		if (googleInApp != null)
			googleInApp.stop(this);

		if (samsungInApp != null)
			samsungInApp.stop(this);

		super.onDestroy();
	}

	public void setFolder(int index) {
		FoldersFragment foldersFragment = (FoldersFragment) getSupportFragmentManager().findFragmentById(
				R.id.folders_fragment);
		if (foldersFragment != null) {
			foldersFragment.setCurSel(index);
		}
	}

	@Override
	public void onPictureTaken() {
	}

	public void numDocsChanged() {
		// notify folders
		FoldersFragment foldersFragment = (FoldersFragment) getSupportFragmentManager().findFragmentById(
				R.id.folders_fragment);
		// Assumes the folders fragment is present; a null here would throw.
		foldersFragment.numDocsChanged();
	}

	@Override
	public void onMultiplePicturesTaken() {
		if (mTwoPane) {
			DocumentsFragment documentsFragment = (DocumentsFragment) getSupportFragmentManager().findFragmentById(
					R.id.folders_detail_container);
			// Only two-pane mode hosts a documents fragment, so single-pane mode has nothing to
			// refresh.
			documentsFragment.listChanged();
		}
	}

	@Override 
	public void onBackPressed() {
		// if on documents level, process back that first

		if (mTwoPane){
			// Back is offered to the documents fragment first. When canBack returns false, that
			// fragment has handled it and the activity stays open.
			DocumentsFragment fragment = (DocumentsFragment) getSupportFragmentManager().findFragmentById( R.id.folders_detail_container);
			if (fragment != null) {
				if (fragment.canBack() == false) 
					return;
			}
		}

		FoldersFragment fragment = (FoldersFragment) getSupportFragmentManager().findFragmentById( R.id.folders_fragment);
		// The activity closes only when the folders fragment also agrees.
		if (fragment.canBack() == true) 
			super.onBackPressed();
	}
}
