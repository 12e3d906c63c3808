/*
 * Lets the user place, edit, swap and remove a signature on the pages of the shared document,
 * showing one page per ViewPager section as a SignImageView tagged with its page index. The first
 * fragment view stores its parent in the static pagerContainer, and the activity later finds a
 * page's view there by tag to push the page's updated signature into it. Menu commands from the
 * action bar or the bottom toolbar all pass through processCommand; editing an existing signature
 * goes through NewSignActivity and returns via onActivityResult, and done applies the signatures
 * to the document and returns RESULT_OK. The document is restored from the saved state in onCreate
 * and stored again in onSaveInstanceState.
 */
package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

// edit a signature

public class AddSignActivity extends ActivityMDScan {

    // the pager container
    static ViewGroup  pagerContainer = null;

    SectionsPagerAdapter     mSectionsPagerAdapter;

    /**
     * Its current item is the page index used by every command, so commands always act on the page
     * on screen.
     */
    ViewPager mViewPager;

    /**
     * Refreshes both the action bar menu and the toolbar menu through the base class.
     */
    public void updateMenu(){
        superUpdateMenu();
    }

    public void updateMenu(Menu menu) {
        if (menu == null) return;

        int  curPage = mViewPager.getCurrentItem();

        Page page = Document.getDoc().getPage(curPage);

        // if no current signature (selected) - we do not want the delete, more
        // only the add

        if (page.getSignature() == null)
            menu.setGroupVisible(R.id.sign_group, false);
        else
            menu.setGroupVisible(R.id.sign_group, true);

        MenuItem  item = menu.findItem(R.id.action_nextsign);

        if (item != null) {
            // Cycling is offered only with at least two stored signatures; with 0 or 1 there is
            // nothing to switch to.
            if (SignUtils.numSigns(this) < 2) item.setVisible(false);
            else item.setVisible(true);
        }
    }

    @Override
    public boolean  processCommand(int commandID) {
        boolean        res = true;

        switch (commandID) {
            case R.id.action_addsign:addSign();
                break;
            case R.id.action_delsign:deleteSign();
                break;
            case R.id.action_nextsign:nextSign();
                break;
            // Done finishes the activity, so no menu refresh follows.
            case R.id.action_done:done(); return true;
            // Unknown ids return false so onOptionsItemSelected passes them on to the base class
            // for about, help and home.
            default:res = false;
                break;
        }

        return res;
    }


    // add a new signature
    private void   addSign() {

        int  curPage = mViewPager.getCurrentItem();

        Page page = Document.getDoc().getPage(curPage);

        // A page without a signature gets one placed at once; a page that has one opens the
        // editor, whose result arrives in onActivityResult under NEWSIGN_CODE.
        if (page.getSignature() == null){
            page.initSignature(this);
            if (pagerContainer != null) {
                String tag = Integer.toString(curPage);
                // The tag is the page index as a string, e.g. "2" for the third page, matching the
                // tag set in PlaceholderFragment.onCreateView.
                SignImageView iv = (SignImageView) pagerContainer.findViewWithTag(tag);
                if (iv != null) iv.setSignature(page.getSignature());
            }
        } else {       // edit the current
        Intent iSign = new Intent(this, NewSignActivity.class);
        startActivityForResult(iSign, Globals.NEWSIGN_CODE);
        }


        updateMenu();
    }


    // delete the current signature
    private void    deleteSign( ) {
        int  curPage = mViewPager.getCurrentItem();

        Page page = Document.getDoc().getPage(curPage);

        // Nothing happens on a page without a signature, so the menu is only refreshed after a
        // real removal.
        if (page.getSignature() != null) {
            page.freeSignature();

            if (pagerContainer != null) {
                String tag = Integer.toString(curPage);
                SignImageView iv = (SignImageView) pagerContainer.findViewWithTag(tag);
                if (iv != null) iv.setSignature(page.getSignature());
            }

            updateMenu();
        }
    }


    // apply the signature to the document
    private void    done( ) {

        Document.getDoc().applySignature(this);

        setResult(RESULT_OK, new Intent());

        finish();
    }

    // select a different signature
    private void    nextSign() {

        // The selection is advanced first, then the current page's signature is rebuilt from it;
        // pages without a signature are left alone.
        SignUtils.nextSign(this);

        int  curPage = mViewPager.getCurrentItem();

        Page page = Document.getDoc().getPage(curPage);

        if (page.getSignature() != null ) {
            page.newSignature(this);
            if (pagerContainer != null) {
                String tag = Integer.toString(curPage);
                SignImageView iv = (SignImageView) pagerContainer.findViewWithTag(tag);
                if (iv != null) iv.setSignature(page.getSignature());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Globals.NEWSIGN_CODE) {

            // A canceled editor changes nothing; on success the page's signature is rebuilt, or
            // created if it was removed meanwhile.
            if (resultCode == RESULT_OK) {
                int  curPage = mViewPager.getCurrentItem();

                Page page = Document.getDoc().getPage(curPage);

                if (page.getSignature() != null ) {
                    page.newSignature(this);
                } else {
                    page.initSignature(this);
                }

                if (pagerContainer != null) {
                    String tag = Integer.toString(curPage);
                    SignImageView iv = (SignImageView) pagerContainer.findViewWithTag(tag);
                    if (iv != null) iv.setSignature(page.getSignature());
                }
                updateMenu();
            }
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {

        superOnCreateOptionsMenu(menu);
        // Called after the base builds the menus, so visibility matches the current page from the
        // start.
        updateMenu();

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean     res;

        res = processCommand(item.getItemId());
        if (res) return true;
        else res = super.onOptionsItemSelected(item);

        return res;
    }


    protected Intent  navigateUP( ){
        // No up target: back and home simply close this screen.
        return null;
    }
    protected String getHelpPage() {
        return null;
    }

    /**
     * The same menu serves the wide action bar and the toolbar, and getABarMenuID of 0 leaves the
     * action bar empty on narrow screens.
     */
    public int  getMenuID( ) { return R.menu.pageview_sm;};
    public int  getABarMenuID(){ return 0;};
    public int  getTBarMenuID() { return R.menu.pageview_sm; }




    protected void onCreate(Bundle savedInstanceState) {

        // Cleared before the fragments are created, so the first new fragment view records its own
        // parent rather than one from an earlier instance.
        pagerContainer = null;

        super.onCreate(savedInstanceState);

        // Must run before the adapter is attached, because getCount and every fragment read
        // Document.getDoc().
        Document.restoreDocument(savedInstanceState);

        setContentView(R.layout.activity_addsign);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The title is the add-sign text followed by the 1-based page number, so position
                // 2 shows the text followed by "3".
                setTitle(getText(R.string.action_addsign)+Integer.toString(position + 1));
                final Page page = Document.getDoc().getPage(position);
                if (page != null) {
                    if (pagerContainer != null) {
                        String tag = Integer.toString(position);
                        SignImageView iv = (SignImageView) pagerContainer.findViewWithTag(tag);
                        if (iv != null) iv.setSignature(page.getSignature());
                    }

                    updateMenu();
                }

            }
        });

        // Opens on the document's current page, which is also the page a fragment gives a starting
        // signature to.
        mViewPager.setCurrentItem(Document.getCurPage());

        setTitle(getText(R.string.action_addsign)+Integer.toString(Document.getCurPage() + 1));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this screen's pages so they are freed, unless a newer screen has set its own.
        if (pagerContainer == mViewPager)
            pagerContainer = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Document.storeDocument(outState);
     }


    /**
     * The pager adapter - one page of the document per section.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The section count follows the document's page count, one fragment per page.
            return Document.getDoc().numPages();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(R.string.action_addsign)+Integer.toString(position+1);
        }
    }


    //--- The inner fragment
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The page index is stored in the arguments so it is still available when the
            // framework recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        //
        // generate a view
        //
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Only the first fragment to build a view records the container; later ones share it.
            if (AddSignActivity.pagerContainer == null)
                AddSignActivity.pagerContainer = container;

            View rootView = null;

            int section = getArguments().getInt(ARG_SECTION_NUMBER);

            SignImageView iv = new SignImageView(container.getContext());
            iv.setTag(Integer.toString(section));
            rootView = iv;

            Page page = Document.getDoc().getPage(section);

            // Only the document's current page gets a signature placed automatically when its view
            // is built, and only if it has none yet.
            if ((section == Document.getCurPage()) &&
                    (page.getSignature() == null))
                page.initSignature(container.getContext());

            iv.setImageBitmap(page.getPageBitmap(false));
            iv.setSignature(page.getSignature());

            return rootView;
        }
    }

}
