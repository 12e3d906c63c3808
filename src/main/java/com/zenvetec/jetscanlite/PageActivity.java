/*
 * Shows a single document page full screen: it hosts a PageFragment, titles itself with the
 * 1-based current page over the page count, and forwards processor state changes to the fragment.
 * The shared Document is restored from the saved bundle on creation and stored back when state is
 * saved.
 */
package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class PageActivity extends FragmentActivityMDScan
                          implements  Processor.Callback {


    PageFragment fragment = null;

    @Override
    protected String getHelpPage() {return "screen_page.html";}

    @Override
    protected Intent navigateUP() {
        return new Intent(this, PagesListActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the layout, fragment and title read Document.
        Document.restoreDocument(savedInstanceState);

        setContentView(R.layout.activity_page);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle arguments = new Bundle();
        fragment = new PageFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pageview, fragment)
                .commit();

        updateTitle();
    }

    public void updateTitle() {
        // getCurPage is zero-based, so index 2 in a 5-page document shows "3/5".
        String page = getString(R.string.app_name) + " " +
                Integer.toString(Document.getCurPage() + 1) +
                "/" + Integer.toString(Document.getDoc().numPages());
        setTitle(page);
    }


    public void setCurPage() {
        updateTitle();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStateChanged(Processor.STATE newState) {
        if (fragment != null) {
            fragment.onStateChanged( newState);
        }
        // The processor is reset after the fragment has handled each state change; batch changes
        // are ignored on this screen.
        Globals.resetProcessor();
    }

    @Override
    public void onStateChangedBatch(Processor.STATE newState) {
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Document.storeDocument(savedInstanceState);
    }


}
