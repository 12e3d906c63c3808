/*
 * Base activity that merges its fragments' menus into the action bar and, when the layout has a
 * split_toolbar, into a bottom toolbar as well. Each fragment calls onCreateFragmentOptionMenu
 * while the menu is built. The first call stores the action-bar menu, and every call registers the
 * fragment and inflates its menu according to isWide. onCreateOptionsMenu empties that registry
 * first, onConfigurationChanged inflates again for the new width, and toolbar clicks go through
 * processCommand. Back and Up can start the intent from navigateUP and pass BACK_AS_UP along;
 * setContentView tints the bars and window from the activity color.
 */
package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

public abstract class FragmentActivityMDScan extends ActionBarActivity {

    /**
     * Intent extra key. onCreate reads it into backAsUpFlag, and each up navigation passes the
     * flag on.
     */
    public final static String BACK_AS_UP = "BACK_AS_UP";

    protected Menu actionBarMenu;
    protected Toolbar splitToolbar;
    public boolean backAsUpFlag = false;
    /**
     * Fragments registered since the last onCreateOptionsMenu, in registration order;
     * processCommand tries them in that order.
     */
    ArrayList<MenuSource> myFragments;

    /**
     * Handles toolbar clicks. About and help are handled here; any other id goes to the first
     * fragment whose processCommand returns true.
     */
    private boolean processCommand(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            Utils.about(this);
            return (true);
        }

        if (id == R.id.action_help) {
            Utils.help(this, getHelpPage());
            return (true);
        }

        for (int i = 0, nCount = myFragments.size(); i < nCount; i++) {
            if (myFragments.get(i).processCommand(item.getItemId())) {
                return true;
            }
        }
        return (false);
    }

    public void addFragment(MenuSource fr) {
        myFragments.add(fr);
    }

    protected abstract String getHelpPage();

    /**
     * Wide means a width of at least 400dp in pixels. At density 2.0 the threshold is 800 pixels,
     * so a screen 720 pixels wide counts as narrow.
     */
    protected boolean isWide() {
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, display);
        if (display.widthPixels >= width) {
            return true;
        }
        return false;
    }

    protected abstract Intent navigateUP();

    @Override
    public void onBackPressed() {
        // Back acts as Up when the preference or the flag is set and navigateUP returns an intent;
        // otherwise the normal back behavior runs.
        if (Prefs.getBackAsUp(this) || backAsUpFlag) {
            Intent upIntent = navigateUP();
            if (upIntent != null) {
                upIntent.putExtra(BACK_AS_UP, backAsUpFlag);
                // CLEAR_TOP together with finish() returns to the parent without stacking another
                // copy of it above this activity.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (splitToolbar != null) {
            // Relies on setMenu having stored actionBarMenu, which happens on the first
            // onCreateFragmentOptionMenu call.
            actionBarMenu.clear();
            int nCount = myFragments.size();
            // Wide screens hide the toolbar and put each fragment's full menu in the action bar.
            // Narrow screens inflate only the non-zero action-bar menus and show the toolbar,
            // whose items are not inflated again here.
            if (isWide()) {
                splitToolbar.setVisibility(View.GONE);
                for (int i = 0; i < nCount; i++) {
                    getMenuInflater().inflate(myFragments.get(i).getMenuID(), actionBarMenu);
                }
            } else {
                for (int i = 0; i < nCount; i++) {
                    if (myFragments.get(i).getABarMenuID() == 0) {
                        continue;
                    }
                    getMenuInflater().inflate(myFragments.get(i).getABarMenuID(), actionBarMenu);
                }
                splitToolbar.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < nCount; i++) {
                myFragments.get(i).updateMenu(actionBarMenu);
                myFragments.get(i).updateMenu(splitToolbar.getMenu());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myFragments = new ArrayList<MenuSource>();
        // needSetMenu makes the first onCreateFragmentOptionMenu call store the action-bar menu.
        needSetMenu = true;

        Intent parent = this.getIntent();

        backAsUpFlag = parent.getBooleanExtra(BACK_AS_UP, false);

        Globals.init(this);
        Customization.reset(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs before the fragments add their menus, so a rebuilt menu (a fragment replaced) lists
        // only the fragments now shown and fills the toolbar once.
        myFragments.clear();
        if (splitToolbar != null) splitToolbar.getMenu().clear();
        return super.onCreateOptionsMenu(menu);
    }

    public void onCreateFragmentOptionMenu(MenuSource fr, Menu menu, MenuInflater inflater) {
        if (needSetMenu) {
            setMenu(menu);
        }
        addFragment(fr);

        // Without a split toolbar, each fragment's full menu goes into the action bar.
        if (splitToolbar == null) {
            inflater.inflate(fr.getMenuID(), menu);
            fr.updateMenu(menu);
        } else {
            if (isWide()) {
                inflater.inflate(fr.getMenuID(), menu);
            } else if (fr.getABarMenuID() != 0) {
                inflater.inflate(fr.getABarMenuID(), menu);
            }
            fr.updateMenu(menu);

            if (splitToolbar != null) {
                splitToolbar.inflateMenu(fr.getTBarMenuID());
                // The listener is set again for each fragment; each one sends clicks to
                // processCommand, which checks every registered fragment.
                splitToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return (processCommand(item));
                    }
                });
                fr.updateMenu(splitToolbar.getMenu());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home always finishes this activity, first starting the parent when navigateUP returns an
        // intent.
        if (id == android.R.id.home) {
            Intent upIntent = navigateUP();
            if (upIntent != null) {

                upIntent.putExtra(BACK_AS_UP, backAsUpFlag);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            } else {
                finish();
            }
            return true;
        }

        if (id == R.id.action_about) {
            Utils.about(this);
            return (true);
        }

        if (id == R.id.action_help) {
            Utils.help(this, getHelpPage());
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Themes 3 and 4 keep their own colors. The bars get a gradient from half brightness to the
     * full color, and the window gets 90% of the color. For example, (200,100,50) gives a dark end
     * of (100,50,25) and a window of (180,90,45).
     */
    public void setColor(int color) {
        int curTheme = Prefs.getTheme(FragmentActivityMDScan.this);

        if ((curTheme == 3) || (curTheme == 4)) {
            return;
        }

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int darkerActivityColor = Color.rgb(red / 2, green / 2, blue / 2);

        int[] colors = new int[2];
        colors[0] = darkerActivityColor;
        colors[1] = color;
        GradientDrawable backGround = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(backGround);
            // The split action bar background is set only on Honeycomb and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                GradientDrawable backGround2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                actionBar.setSplitBackgroundDrawable(backGround2);
            }
        }

        if (splitToolbar != null) {
            GradientDrawable backGround2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            splitToolbar.setBackgroundDrawable(backGround2);
        }

        // darken the window background to 90% of the activity color
        int alpha = 90;
        blue = blue * alpha / 100;
        red = red * alpha / 100;
        green = green * alpha / 100;

        getWindow().getDecorView().setBackgroundColor(Color.rgb(red, green, blue));
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Looked up here so that every later menu call knows whether a split toolbar exists; null
        // means a layout with a single bar.
        splitToolbar = (Toolbar) findViewById(R.id.split_toolbar);

        setColor(Globals.activityColor());
    }

    boolean needSetMenu = true;

    /**
     * Shows or hides the toolbar by width. onConfigurationChanged updates it again when the width
     * changes.
     */
    public void setMenu(Menu menu) {
        needSetMenu = false;
        actionBarMenu = menu;

        if (splitToolbar != null) {
            if (isWide()) {
                splitToolbar.setVisibility(View.GONE);
            } else {
                splitToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setTheme(int resid) {
        // The light preference overrides whatever theme was requested.
        super.setTheme(Prefs.isThemeLight(this) ? R.style.AppThemeLight : resid);
    }

    /**
     * Applies each fragment's updateMenu to both menus, skipping any menu that has not been
     * created yet.
     */
    public void updateMenu() {
        for (int i = 0, nCount = myFragments.size(); i < nCount; i++) {

            if (actionBarMenu != null) {
                myFragments.get(i).updateMenu(actionBarMenu);
            }
            if (splitToolbar != null) {
                myFragments.get(i).updateMenu(splitToolbar.getMenu());
            }
        }
    }
}
