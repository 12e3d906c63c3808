package com.zenvetec.jetscanlite;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class ViewAsTextActivity$SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Held only to read string resources for tab titles.
     */
    final ViewAsTextActivity activity;

    public ViewAsTextActivity$SectionsPagerAdapter(ViewAsTextActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        // Return a PlaceholderFragment with the page number as its lone argument.
        Fragment fragment = ViewAsTextActivity$PlaceholderFragment.newInstance(position);
        return fragment;
    }

    /**
     * Read live from the document on each call.
     */
    @Override
    public int getCount() {
        // One page per document page.
        return Document.getDoc().numPages();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles count from one: position 0 gives the section title followed by "1".
        return activity.getText(R.string.title_section_view) + Integer.toString(position + 1);
    }
}
