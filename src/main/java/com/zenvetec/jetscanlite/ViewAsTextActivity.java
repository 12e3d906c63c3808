/*
 * Shows the OCR text of each document page in a swipeable pager with one action-bar tab per page,
 * and offers save, copy, translate and share actions on the whole document's text. onCreate
 * restores the shared Document from saved state and builds a SectionsPagerAdapter whose page count
 * and titles come from Document.getDoc(). Two listeners keep the tabs and the pager in step.
 * Sharing points at a temporary text file that is written only when the user picks a share target,
 * and the Document is stored again in onSaveInstanceState so a recreated activity can restore it.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;

public class ViewAsTextActivity extends ActivityMDScan implements ActionBar.TabListener {

	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;

	Intent shareIntent;

	private ShareActionProvider myShareActionProvider;

	@SuppressLint("NewApi")
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before the adapter and tabs are built, because their count and page
		// contents read Document.getDoc().
		Document.restoreDocument(savedInstanceState);

		setContentView(R.layout.activity_view_as_text);

		final ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSectionsPagerAdapter = new SectionsPagerAdapter(this,
				getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager_txt);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// A swipe selects the matching tab here, and onTabSelected moves the pager when a tab is
		// tapped, so the two stay on the same index.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						supportActionBar.setSelectedNavigationItem(position);
					}
				});

		// One tab per document page; titles come from getPageTitle, so index 0 shows as page 1.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			supportActionBar.addTab(supportActionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// action bar extras
		if (supportActionBar != null) {

			// set options
			supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE);

			Context theme_context;
			// From Ice Cream Sandwich on, the action bar's themed context is used so the inflated
			// custom view matches the bar's theme; older versions fall back to the activity
			// itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				theme_context = supportActionBar.getThemedContext();
			} else {
				theme_context = this;
			}

			// set custom views
			final View v = View.inflate(theme_context, R.layout.addon_actionbar, null);
			// The custom view sits on the right of the bar and holds the share chooser button.
			supportActionBar.setCustomView(v, new ActionBar.LayoutParams(Gravity.RIGHT));


			// Create the ShareActionProvider
			myShareActionProvider = new ShareActionProvider(this);

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			// Only the path is computed here; the Uri just names the file, which saveDocAsTXT
			// fills later.
			final String path = Utils.tmpTxtFile(this, Document.getDoc().getNormalizedProjectName());
			File file = new File(path);
			shareIntent.putExtra (Intent.EXTRA_STREAM, Uri.fromFile(file));

			myShareActionProvider.setShareIntent(shareIntent);

			myShareActionProvider.setOnShareTargetSelectedListener( new ShareActionProvider.OnShareTargetSelectedListener() {

				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					// The text file is written at the moment a target is chosen, so the shared
					// file holds the document's current text rather than the text from when the
					// activity opened.
					Document.getDoc().saveDocAsTXT(ViewAsTextActivity.this, path);
					return false;
				}

			});


			// Connect your button with the ShareActionProvider
			ActivityChooserView chooser = 
					(ActivityChooserView)v.findViewById(R.id.action_share_txt);
			chooser.setProvider(myShareActionProvider);
			// The chooser model keeps its history of picked targets in "share_history.xml".
			chooser.setActivityChooserModel(ActivityChooserModel.get(this, "share_history.xml"));

			TypedValue outValue = new TypedValue();
			// The theme attribute is resolved to a drawable resource ID, following references, and
			// that drawable becomes the chooser's overflow button icon.
			getTheme().resolveAttribute(R.attr.home, outValue, true);
			Drawable homeAsUp = getResources().getDrawable(outValue.resourceId);

			chooser.setExpandActivityOverflowButtonDrawable(homeAsUp);
		    chooser.setDefaultActionButtonContentDescription(R.string.abc_shareactionprovider_share_with_application);
		    chooser.setExpandActivityOverflowButtonContentDescription(R.string.abc_shareactionprovider_share_with);


		}

	}


	@Override
	public boolean processCommand(int itemCode) {
		switch (itemCode) {
		case R.id.save_txt:
			save();
			return false;
		case R.id.copy_txt:
			copy();
			return false;
		case R.id.translate_txt:
			translate();
			return false;
		default:
			return false;
		}
	}

	@Override
	protected String getHelpPage() {
		return null;
	}

	@Override
	public int getMenuID() {
		return R.menu.view_as_text;
	}

	@Override
	public int getABarMenuID() {
		return R.menu.view_as_text_action_bar;
	}

	@Override
	public int getTBarMenuID() {
		return R.menu.view_as_text_transl_bar;
	}

	@SuppressLint("NewApi")
	@Override
	public void updateMenu(Menu menu) {
		// Below API level 11 the copy item is removed from the menu.
		if (Build.VERSION.SDK_INT < 11) {
			menu.removeItem(R.id.copy_txt);
		}
	}

	private void save() {
		// Save, copy and translate each use the text of the whole document, not only the page
		// being viewed.
		TextUtils.Save(this, Document.getDoc()
				.getDocAsText());
	}

    @SuppressLint("NewApi")
    private void copy() {
        TextUtils.Copy(this, Document.getDoc().getDocAsText());
	}

	private void translate() {
		TextUtils.YandexTranslate(this, 
		                          Document.getDoc().getDocAsText());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
	                            android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
	                          android.support.v4.app.FragmentTransaction ft) {
		// when the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
	                            android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processCommand returns false on every branch, so even handled items are passed on to the
		// superclass as well.
		if (!processCommand(item.getItemId()))
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu be displayed.
		superOnCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Returns the intent for up navigation to the pages list.
	 */
	@Override
	protected Intent navigateUP() {
		// Create the intent to take the user to the parent activity
		Intent intent =
				new Intent(this, PagesListActivity.class);
		// If PagesListActivity is already in the back stack, the activities above it are finished
		// instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful text-write request is handled; every other result is ignored and the
		// superclass is not called.
		if (requestCode == Globals.TEXT_WRITE_CODE && resultCode == RESULT_OK) {
			TextUtils.ProcessResult(this, 
			                        requestCode, 
			                        resultCode, 
			                        intent, 
			                        Document.getDoc().getDocAsText());
		}   
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The Document is stored after the superclass state so that onCreate can restore it on
		// recreation.
		Document.storeDocument(savedInstanceState);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number travels in the arguments Bundle so that it is still there when
			// the framework recreates the fragment through the empty constructor.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_view_as_text, container, false);
			TextView textView = (TextView) rootView.findViewById(R.id.txt_page);
			int section_number = getArguments().getInt(ARG_SECTION_NUMBER);
			// The section number is the zero-based pager position and is used directly as the page
			// index.
			textView.setText(Document.getDoc().getPage(section_number).getOCRText());
			return rootView;
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The activity is kept so that page titles can be read from its string resources.
		 */
		final ViewAsTextActivity activity;

		public SectionsPagerAdapter(ViewAsTextActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment with the page number as its lone argument.
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// One page per document page.
			return Document.getDoc().numPages();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// For example, position 2 yields the section title string followed by "3".
			return activity.getText(R.string.title_section_view) + Integer.toString(position + 1);
		}
	}
}
