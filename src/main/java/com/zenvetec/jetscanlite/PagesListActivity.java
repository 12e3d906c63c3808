/*
 * Lists a document's pages, with an optional page pane. The layout chosen from Prefs either
 * contains R.id.pageview, giving two-pane mode with an embedded PageFragment, or lacks it, in
 * which case selecting a page opens PageActivity. It also starts OCR setup and the in-app payment
 * helper picked by Customization, routes activity results to them, and forwards processor
 * callbacks to the list and page fragments. Expand and collapse hide or show the page pane while
 * telling both fragments to change layout.
 */
package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class PagesListActivity extends FragmentActivityMDScan
                    implements InAppData,
                               PagesListFragment.Callbacks ,
                               Processor.Callback {

    /**
     * Intent extra; when true and the layout is two-pane, onCreate expands the list on start.
     */
    public static final String START_EXPANDED = "start_expanded";
    public static final String ARG_ITEM_ID = "document_id";
    /**
     * Set only in onCreate, when the page container exists; it decides the help page, the up
     * target and how a selection is handled.
     */
    private boolean mTwoPane;

    /**
     * At most one of these is created, matching Customization.PAYMENT; the other stays null.
     */
    GoogleInapp googleInApp = null;
    SamsungInApp samsungInApp = null;


    Menu mainMenu;
    PageFragment fragment = null;

    private boolean expanded = false;

    @Override
    /**
     * Returns the help page shown for this screen.
     */
    protected String getHelpPage() {
        return (mTwoPane) ? "screen_doc_page.html" : "screen_doc.html";
    }

    /**
     * Up goes to the folders screen in two-pane mode and to the documents list otherwise.
     */
    @Override
    protected Intent navigateUP() {
        Intent intent;
        if (mTwoPane) {
            intent =  new Intent(this, FoldersActivity.class);
        } else {
            intent =  new Intent(this, DocumentsActivity.class);
        }
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In-app purchase results go to the Google helper only; other results go to Ocr first, and
        // reach the superclass only when Ocr does not handle them.
        if (requestCode == Globals.INAPP_CODE) {
            if (googleInApp != null)
                googleInApp.ProcessResult(this, requestCode, resultCode, data);

        } else {
            if (!Ocr.ProcessResult(this, requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the layout and its fragments are created.
        Document.restoreDocument(savedInstanceState);

        if (Prefs.getLayout(this) == 0)
            setContentView(R.layout.activity_pages_list);
        else
            setContentView(R.layout.activity_pages_list1);

        if (Ocr.needInit(this))
            Ocr.InitOcr(this);

        if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP) {
            googleInApp = new GoogleInapp();
            googleInApp.start(this);
        }

        if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP) {
            samsungInApp = new SamsungInApp();
            samsungInApp.start(this);
        }

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (findViewById(R.id.pageview) != null) {
            // The page container is present only in two-pane layouts.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((PagesListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.pages_list))
                    .setActivateOnItemClick(true);

            if (mTwoPane) {
                Bundle arguments = new Bundle();
                fragment = new PageFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.pageview, fragment)
                        .commit();
            }
            if (mTwoPane && getIntent().getBooleanExtra(START_EXPANDED, false))
                expand();

            // A two-pane screen always shows a page, so an unset current page (-1) becomes the
            // first one.
            if (Document.getCurPage() == -1)
                Document.setCurPage(0);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // The purchase helpers are stopped before the activity is torn down.
        if (googleInApp  != null)
            googleInApp.stop(this);
        if (samsungInApp  != null)
            samsungInApp.stop(this);

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * In two-pane mode the embedded fragment switches to the current page; otherwise PageActivity
     * is started, with page 0 chosen if no page is set.
     */
    @Override
    public void onItemSelected() {
        if (mTwoPane) {
            fragment.setCurPage();

        } else {
            Intent detailIntent = new Intent(this, PageActivity.class);
            if (Document.getCurPage() == -1)
                Document.setCurPage(0);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processCommand returns false on every path, so the superclass always handles the item
        // too, after expand or collapse has run.
        return processCommand(item.getItemId()) || super.onOptionsItemSelected(item) ;

    }

    private boolean processCommand(int command) {
        switch (command) {

            case R.id.menu_expand:
                expand();
                return false;
            case R.id.menu_collapse:
                collapse();
                return false;
        }

        return false;
    }

    /**
     * Hides the page pane and lets the list and page fragments switch to their expanded layout;
     * each step is skipped when its view or fragment is absent, so it also runs in one-pane
     * layouts.
     */
    public void expand() {
        View pageview = findViewById(R.id.pageview);
        if (pageview != null)
            pageview.setVisibility(View.GONE);
        PagesListFragment listfragment = ((PagesListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.pages_list));
        if (listfragment != null)
            listfragment.expand();
        if (fragment != null)
            fragment.expand();
    }


    public void collapse() {
        View pageview = findViewById(R.id.pageview);
        if (pageview != null)
            pageview.setVisibility(View.VISIBLE);
        PagesListFragment listfragment = ((PagesListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.pages_list));
        if (listfragment != null)
            listfragment.collapse();
        if (fragment != null)
            fragment.collapse();
    }


    /**
     * Only hides or shows the page pane; unlike expand and collapse, the fragments are not told.
     */
    public void edit() {
        View pageview = findViewById(R.id.pageview);
        if (pageview != null)
            pageview.setVisibility(View.GONE);
    }

    public void doneEdit() {
        View pageview = findViewById(R.id.pageview);
        if (pageview != null)
            pageview.setVisibility(View.VISIBLE);
    }

    /**
     * Both pager updates do nothing when there is no embedded page fragment, as in one-pane mode.
     */
    public void updateWholePager() {
        if (fragment != null)
            fragment.updateWholePager();
    }

    public void updatePager() {
        if (fragment != null)
            fragment.docChanged();
    }

    public void setCurPage() {
        PagesListFragment listfragment = (PagesListFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.pages_list);

        if (listfragment != null)
            listfragment.setCurPage();
     }

    public void updateIcons() {
        PagesListFragment listfragment = (PagesListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.pages_list);

        if (listfragment != null)
            listfragment.updateList();
    }

    /**
     * The list fragment receives single-page state changes only in two-pane mode, while batch
     * changes always go to it; the processor is reset after either.
     */
    @Override
    public void onStateChanged(Processor.STATE newState) {
        if (fragment != null) {
            fragment.onStateChanged( newState);
        }
        if (mTwoPane) {
            PagesListFragment listfragment = (PagesListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.pages_list);

            if (listfragment != null)
                listfragment.onStateChanged(newState);
        }
        Globals.resetProcessor();
    }

    @Override
    public void onStateChangedBatch(Processor.STATE newState) {
        PagesListFragment listfragment = (PagesListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.pages_list);
        if (listfragment != null) {
            listfragment.onStateChangedBatch( newState);
        }
        Globals.resetProcessor();
    }


    /**
     * Returns the helper for the configured payment type, or null when neither type is configured.
     */
    @Override
    public Object GetInAppData() {
        if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP)
            return googleInApp;

        if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP)
            return samsungInApp;
        return null;
    }
}
