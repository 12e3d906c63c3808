/*
 * Common base for the app's screens: it picks the theme and color scheme, asks for camera and
 * storage permissions at start, and splits the menu between the action bar and an optional bottom
 * toolbar depending on screen width. A subclass must call setContentView so the toolbar is found,
 * then build its menus through superOnCreateOptionsMenu, which keeps the action bar menu so
 * onConfigurationChanged and superUpdateMenu can repopulate both menus later. About and help are
 * handled here from either menu; other toolbar items go to the subclass's processCommand, and
 * back/home navigation uses the subclass's navigateUP intent.
 */
package com.zenvetec.jetscanlite;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

// --- Extends the standard Android Activity to handle common tasks
// Has 2 menus - the action bar one and the bottom "toolbar"
// on a wide screen (e.g. tablet) the full menu goes to the action bar and the toolbar is hidden
// on "normal" phones the toolbar is shown
// the "about" and "help" menu items are processed here,
// the rest by the derived classes


public abstract class ActivityMDScan extends ActionBarActivity implements MenuSource {
    // the underlying menu
    protected Menu              actionBarMenu;

    // the tool bar
    protected Toolbar splitToolbar;

        // The required permissions

    String[] prms = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private View mLayout;

    /**
     * Returns true only when every entry of prms is granted; the first missing one returns false,
     * and an exception while checking also yields false, so the permission request is made again.
     */
    private boolean weHavePermissions() {
        boolean ok = false;
        try {
            for (String pr : prms) {
                int permissionCheck = ContextCompat.checkSelfPermission(this,pr);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
            ok = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ok;
    }

    /**
     * When set, back is treated as "up" even if the preference is off, and its value is passed to
     * the up target as the BACK_AS_UP extra.
     */
    public boolean backAsUpFlag = false;

    public void onBackPressed() {

        // With back-as-up active, the activity returned by navigateUP is brought forward with
        // CLEAR_TOP and this one finishes; a null intent falls back to the normal back behavior.
        if (Prefs.getBackAsUp(this) || backAsUpFlag) {
            Intent   intent = navigateUP();
            if (intent != null) {
                intent.putExtra("BACK_AS_UP", backAsUpFlag);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return ;
            } else super.onBackPressed();
        } else super.onBackPressed();
    }


    // check if the device is a "wide" device
    // a tablet, large phone in landscape mode or much larger than a "normal" phone...
    protected boolean isWide() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager manager = getWindowManager();
        Display display = manager.getDefaultDisplay();

        display.getMetrics(displayMetrics);

        int widthInPx = displayMetrics.widthPixels;
        // Converts 400 dp to pixels at the screen's density; at 2.0 px per dip the limit is 800
        // px, so a 720 px portrait phone is narrow and the same phone at 1280 px in landscape is
        // wide.
        float pixelsPerDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float minWidthInDp = 400f;
        float minWidthInPx = minWidthInDp * pixelsPerDip;

        return widthInPx >= minWidthInPx;
    }

    // handle configuration change - set the menu items - based on wide/normal
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both the toolbar and the stored menu are needed; a layout without a split toolbar keeps
        // its single full menu from superOnCreateOptionsMenu.
        if (splitToolbar == null) return;

        if (actionBarMenu == null) return;

        // The action bar menu is rebuilt from scratch so a rotation never leaves the items of the
        // previous layout in it.
        actionBarMenu.clear();

        if (isWide()) {
            splitToolbar.setVisibility(View.GONE);
            getMenuInflater().inflate(getMenuID(), actionBarMenu);
        } else {
            // A value of 0 means the subclass has no separate action bar menu, so on narrow
            // screens the action bar stays empty and all items sit in the toolbar.
            if (getABarMenuID() != 0)
                getMenuInflater().inflate(getABarMenuID(), actionBarMenu);
            splitToolbar.setVisibility(View.VISIBLE);
        }
        updateMenu(actionBarMenu);
        updateMenu(splitToolbar.getMenu());


        if (splitToolbar == null) return;
    }


    protected abstract String getHelpPage( );


    // process common requests - about, help ...
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean        res = true;

        int itemID = item.getItemId();
        // Home uses the same navigateUP target as back-as-up; when there is none the activity just
        // closes.
        if (itemID == android.R.id.home) {
            Intent   intent = navigateUP();
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else finish();
        } else if (itemID == R.id.action_about) {
            Utils.about(this);
        } else if (itemID == R.id.action_help) {
            Utils.help(this,getHelpPage());
        } else
            res = super.onOptionsItemSelected(item);
         return res;

    }


    protected abstract Intent  navigateUP( );

    protected void superOnCreateOptionsMenu(Menu menu) {
        // Kept so later configuration changes and superUpdateMenu can clear and refill the same
        // menu.
        actionBarMenu = menu;

        MenuInflater inflater = getMenuInflater();

        // Without a split toolbar the full menu always goes to the action bar, whatever the width.
        if (splitToolbar == null) {
            inflater.inflate(getMenuID(), menu);
            updateMenu(menu);
        } else {
            if (isWide()) {
                inflater.inflate(getMenuID(), menu);
                splitToolbar.setVisibility(View.GONE);
            } else {
                if (getABarMenuID() != 0)
                    inflater.inflate(getABarMenuID(), menu);
                splitToolbar.setVisibility(View.VISIBLE);
            }
            updateMenu(menu);
            if (splitToolbar != null) {
                // Inflate a menu to be displayed in the toolbar
                splitToolbar.inflateMenu(getTBarMenuID());
                splitToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean res = true;
                        int itemID = item.getItemId();
                        if (itemID == R.id.action_about) {
                            Utils.about(ActivityMDScan.this);
                        } else if (itemID == R.id.action_help) {
                            Utils.help(ActivityMDScan.this, getHelpPage());
                        } else {
                            // Any item other than about and help is delegated to the subclass, and
                            // its return value tells the toolbar whether the click was consumed.
                            res = processCommand(item.getItemId());
                        }

                        return res;
                    }
                });

                updateMenu(splitToolbar.getMenu());
            }
        }
    }

    protected void superUpdateMenu(){

        if (actionBarMenu != null) updateMenu(actionBarMenu);

        if (splitToolbar != null) updateMenu(splitToolbar.getMenu());

    }


    // Set the background and title color
    public void setColor(int color) {
        int        theme = Prefs.getTheme(this);
        // For theme values 3 and 4 the theme's own colors are left untouched.
        if ((theme == 3) || (theme == 4)) return ;
        int      red = Color.red(color);
        int      green = Color.green(color);
        int      blue = Color.blue(color);

        int[]   clrs = new int[2];

        // Builds a two-stop gradient from half the color to the full color; for (200,100,50) it
        // runs from (100,50,25) to (200,100,50).
        clrs[0] = Color.rgb(red / 2, green / 2, blue / 2);
        clrs[1] = color;

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , clrs);

        ActionBar         actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setBackgroundDrawable(gradientDrawable);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Split bars and the bottom toolbar use the reversed gradient, so their darker
                // side faces the screen edge.
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP , clrs);
                actionbar.setSplitBackgroundDrawable(gradientDrawable);
            }
        }

        if (splitToolbar != null) {
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP , clrs);
            splitToolbar.setBackgroundDrawable(gradientDrawable);
        }

        // The window background is 90% of each channel; (200,100,50) becomes (180,90,45).
        red = red * 9 / 10;
        green = green * 9 / 10;
        blue = blue * 9 / 10;
        int darkColor = Color.rgb(red, green, blue);
        getWindow().getDecorView().setBackgroundColor(darkColor);
    }

    // set the specific theme
    public void setTheme(int theme) {
        int   themeRsrc = theme;
        // The light-theme preference replaces whatever theme is requested, so every call through
        // this method ends up on AppThemeLight when it is set.
        if (Prefs.isThemeLight(this)) {
            themeRsrc = R.style.AppThemeLight;
        }
        super.setTheme(themeRsrc);
    }



    // override the default view content
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        // Looked up right after inflating so every later menu method sees the toolbar; layouts
        // without this id leave it null.
        splitToolbar = (Toolbar) findViewById(R.id.split_toolbar);

        // Colors are applied only after the toolbar lookup so the toolbar gets its gradient too.
        setColor(Globals.activityColor());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backAsUpFlag = false;

        if (Prefs.isThemeLight(this)) {
            // The theme is set before super.onCreate because Android applies the theme when the
            // activity's views are created.
            setTheme(R.style.AppThemeLight);
        }

        super.onCreate(savedInstanceState);

        // ask for the missing permissions
        if (!weHavePermissions()) {
            try {
                for (String pr : prms) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, pr);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // All three permissions are requested together, even those already granted; the reply
            // comes to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, prms, 123);
        }

        Globals.init(this);
        Customization.reset(this);
    }

    public void    onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On API 23 and later any denied entry shows a message, finishes the activity and ends the
        // whole process; each granted entry runs Globals.init again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permissions Denied. The application cannot work correctly.",
                                Toast.LENGTH_SHORT).show();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else
                        Globals.init(this);
                }
            }
        }
    }

}
